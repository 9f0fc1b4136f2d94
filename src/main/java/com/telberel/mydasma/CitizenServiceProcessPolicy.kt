/*
 * Holds citizen service rules: the fallback preferred contact, when a document service needs the
 * first-time jobseeker oath, and code-point-safe trimming. Both form-field definition types pass
 * their label, type, required flag, options and length limit into one shared validator.
 */
package com.telberel.mydasma

val CitizenPreferredContactOptions = listOf("SMS / Call", "Phone Call", "Email", "Any Available")

fun documentPreferredContact(details: Map<String, String>): String =
    details["_preferred_contact"].orEmpty().ifBlank { "SMS / Call" }

val DocumentServiceDefinition.requiresFirstTimeJobseekerOath: Boolean
    get() = serviceType == "First-Time Jobseeker Certification" ||
        code == "first_time_jobseeker" ||
        specialProgram == "First-Time Jobseeker"

/**
 * Counts Unicode code points, not UTF-16 chars, so a surrogate pair is never split; a negative
 * limit acts as 0 and yields "".
 */
fun String.takeServiceFieldCodePoints(maxLength: Int): String {
    val safeMax = maxLength.coerceAtLeast(0)
    return if (codePointCount(0, length) <= safeMax) this else substring(0, offsetByCodePoints(0, safeMax))
}

/**
 * Strips edge whitespace and NUL, then deletes other control characters anywhere except tab, line
 * feed and carriage return.
 */
private fun normalizePublishedServiceField(value: String): String = value
    .trim(' ', '\t', '\n', '\r', '\u0000', '\u000B')
    .replace(Regex("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]"), "")

private fun publishedServiceFieldIssue(
    label: String,
    type: String,
    required: Boolean,
    options: List<String>,
    maxLength: Int,
    value: String
): String? {
    // Checks run in order on the cleaned text: emptiness, then length in code points, then select
    // membership, which is case-sensitive and exact.
    val text = normalizePublishedServiceField(value)
    if (text.isEmpty()) return if (required) "$label is required." else null
    if (text.codePointCount(0, text.length) > maxLength) return "$label must be $maxLength characters or fewer."
    if (type.equals("select", ignoreCase = true) && text !in options) {
        return "Choose a published option for $label."
    }
    return null
}

fun DocumentFormFieldDefinition.validationIssue(value: String): String? = publishedServiceFieldIssue(
    label = label,
    type = type.wireValue,
    required = required,
    options = options,
    maxLength = maxLength,
    value = value
)

fun ServiceCatalogFieldV2.validationIssue(value: String): String? = publishedServiceFieldIssue(
    label = label,
    type = type,
    required = required,
    options = options,
    maxLength = maxLength,
    value = value
)
