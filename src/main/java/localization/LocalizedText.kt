package localization

import java.util.Locale

/**
 * This Chinese text on a Chinese locale, else the English one; either falls back to the other
 * when blank.
 */
fun String.pickLocalizedText(english: String, locale: Locale): String =
    if (locale.language == "zh") ifBlank { english } else english.ifBlank { this }
