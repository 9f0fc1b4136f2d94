/*
 * Cleans area option lists and keeps the asynchronous reload of a barangay's areas from applying
 * stale results. Begin and finish calls share a request id, and a candidate is only selected once
 * loading has ended for the current barangay.
 */
package com.telberel.mydasma

private val residentGeneralAreaChoices = setOf(
    "barangay proper / purok",
    "sitio / compound",
    "other / not listed",
)

/**
 * Trims, drops blanks and removes case-insensitive duplicates keeping the first spelling, so ["
 * Purok 1", "purok 1", ""] becomes ["Purok 1"].
 */
fun residentAreaChoices(options: List<String>): List<String> =
    options.map { it.trim() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }

fun residentAreasForBarangay(
    areas: Map<String, List<String>>,
    barangay: String,
): List<String> {
    if (barangay.isBlank()) return emptyList()
    return residentAreaChoices(
        areas.entries
            .firstOrNull { (name, _) -> name.trim().equals(barangay.trim(), ignoreCase = true) }
            ?.value.orEmpty(),
    )
}

fun residentAreaMatches(options: List<String>, query: String): List<String> =
    residentAreaChoices(options).filter { it.contains(query.trim(), ignoreCase = true) }

/**
 * Request ids must rise: with state id 5, request 5 leaves the state unchanged, as does a blank
 * barangay.
 */
fun residentAreaBeginReload(
    state: ResidentAreaListState,
    requestId: Long,
): ResidentAreaListState =
    if (state.barangay.isBlank() || requestId <= state.requestId) state
    else state.copy(status = ResidentAreaLoadStatus.LOADING, requestId = requestId)

/**
 * A result applies only while still loading the same request for the same barangay; a null list
 * marks FAILED.
 */
fun residentAreaFinishReload(
    current: ResidentAreaListState,
    requestedBarangay: String,
    requestId: Long,
    options: List<String>?,
): ResidentAreaListState =
    if (current.status != ResidentAreaLoadStatus.LOADING ||
        current.requestId != requestId ||
        !current.barangay.equals(requestedBarangay, ignoreCase = true)
    ) {
        current
    } else if (options == null) {
        current.copy(status = ResidentAreaLoadStatus.FAILED)
    } else {
        current.copy(
            status = ResidentAreaLoadStatus.READY,
            options = residentAreaChoices(options),
        )
    }

/**
 * Returns the stored spelling of the candidate, or null while loading, for another barangay or
 * when unmatched.
 */
fun residentAreaSelection(
    state: ResidentAreaListState,
    currentBarangay: String,
    candidate: String,
): String? =
    if (state.status == ResidentAreaLoadStatus.LOADING ||
        state.barangay.isBlank() ||
        !state.barangay.equals(currentBarangay, ignoreCase = true)
    ) {
        null
    } else {
        state.options.firstOrNull { it.equals(candidate, ignoreCase = true) }
    }

/**
 * A blank candidate passes, but only once a barangay is chosen.
 */
fun residentOptionalAreaValid(
    state: ResidentAreaListState,
    currentBarangay: String,
    candidate: String,
): Boolean =
    currentBarangay.isNotBlank() &&
        (candidate.isBlank() || residentAreaSelection(state, currentBarangay, candidate) != null)

/**
 * True when any cleaned option is not a general catch-all entry.
 */
fun residentAreaHasNamedChoices(options: List<String>): Boolean =
    residentAreaChoices(options).any { it.lowercase() !in residentGeneralAreaChoices }
