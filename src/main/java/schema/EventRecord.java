package schema;

/**
 * A recorded diagnostic event held by its owner.
 */
public final class EventRecord {
}
