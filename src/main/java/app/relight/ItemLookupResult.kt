package app.relight

/**
 * Result of looking an item up by id; FoundItem carries the item.
 */
sealed class ItemLookupResult
