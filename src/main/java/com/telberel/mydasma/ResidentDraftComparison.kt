/*
 * Compares typed and saved draft fields and checks revision numbers for acknowledgements and
 * checkpoints.
 */
package com.telberel.mydasma

/**
 * Walks only typed keys, sorted; a missing value counts as empty, so saved-only keys are ignored.
 */
fun residentDraftDifferences(
    typed: Map<String, String>,
    saved: Map<String, String>,
): List<ResidentDraftDifference> =
    (typed.keys.sorted()).mapNotNull { key ->
        val typedValue = typed[key].orEmpty()
        val savedValue = saved[key].orEmpty()
        if (typedValue == savedValue) null else ResidentDraftDifference(key, typedValue, savedValue)
    }

/**
 * Saved revision must be exactly one above the expected one, e.g. expected 4 needs 5.
 */
fun residentDraftAcknowledgementMatches(
    expectedRevision: Long,
    saved: ResidentEnrollmentDraftState,
): Boolean = 0 <= expectedRevision && expectedRevision < Int.MAX_VALUE &&
    saved.revision == expectedRevision + 1

fun residentDraftCheckpointAfterAcknowledgement(
    acknowledged: List<String>,
    latest: List<String>,
    latestText: Map<String, String>,
): Map<String, String> {
    require(acknowledged.size == latest.size)
    return latestText.toMap()
}

/**
 * Accepts nonnegative revisions below 2^31 that never go backward; equal values pass.
 */
fun residentDraftCheckpointRevisionCanAdvance(
    existing: Long?,
    incoming: Long,
): Boolean =
    0 <= incoming && incoming < 1L shl 31 && (existing == null || incoming >= existing)
