/*
 * Supports a citizen service-request form in Compose. It checks a saved appointment choice against
 * bookable sessions or an active hold. It keeps per-owner text fields across recreation and resets
 * them when a new version arrives. It also turns pending evidence URIs into prepared attachments.
 * The evidence effect restarts whenever the evidence, owner, barangay, catalog version or
 * authority, or selected service code changes, and it wraps each preparation between onBusy(true)
 * and onBusy(false).
 */
package com.telberel.mydasma

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Returns the first session whose key equals the choice and that is bookable, so a choice that is
 * present but not bookable yields null; a blank choice never matches.
 */
internal fun resolveCitizenAppointmentChoice(
    choice: String,
    sessions: List<DocumentAppointmentSession>
): DocumentAppointmentSession? =
    sessions.firstOrNull {
        choice.isNotBlank() && it.key == choice && it.isBookable()
    }

internal fun unavailableAppointmentChoiceMessage(choice: String): String =
    "Your chosen date and session ($choice) are not currently available. " +
        "Your choice is kept; select an available date and session to continue."

/**
 * The choice must be the hold's date and session joined by a pipe, so serviceDate "D" with
 * sessionCode "AM" matches only "D|AM", and the hold must also belong to the same catalog version
 * and service.
 */
internal fun isCitizenChosenHoldActive(
    choice: String,
    version: String,
    serviceCode: String,
    hold: ServiceAppointmentHoldV2?,
    nowEpoch: Long
): Boolean =
    hold != null &&
        hold.catalogVersion == version &&
        hold.serviceCode == serviceCode &&
        choice == "${hold.serviceDate}|${hold.sessionCode}" &&
        hold.isActive(nowEpoch)

/**
 * Because the state is remembered against key, a new key starts again at false.
 */
@Composable
internal fun rememberScreenOperationBusy(key: Any = Unit): MutableState<Boolean> =
    remember(key) { mutableStateOf(false) }

/**
 * Stores the map as one JSON object string; on restore, any parse failure falls back to an empty
 * map instead of throwing.
 */
private val CitizenTextMapStateSaver = Saver<Map<String, String>, String>(
    save = { values ->
        JSONObject().apply {
            values.forEach { (key, value) -> put(key, value) }
        }.toString()
    },
    restore = { raw ->
        runCatching {
            val json = JSONObject(raw)
            json.keys().asSequence().associateWith { key -> json.getString(key) }
        }.getOrDefault(emptyMap())
    }
)

@Composable
internal fun rememberCitizenTextMap(
    owner: String,
    version: String,
    initial: () -> Map<String, String>
): MutableState<Map<String, String>> {
    // Both saved states are keyed by owner, so switching owner starts from a fresh version and a
    // fresh initial map.
    val savedVersion = rememberSaveable(owner, init = { mutableStateOf(version) })
    val values = rememberSaveable(
        owner,
        stateSaver = CitizenTextMapStateSaver,
        init = { mutableStateOf(initial()) }
    )
    // A new non-blank version discards the saved values and starts again from the initial map.
    if (version.isNotBlank() && savedVersion.value != version) {
        savedVersion.value = version
        // A blank version never triggers a reset, so saved values survive when no version is known
        // yet.
        values.value = initial()
    }
    return values
}

@Composable
internal fun ServiceEvidencePreparationEffect(
    evidence: PendingServiceEvidence?,
    owner: String,
    barangay: String,
    catalog: ServiceRequestCatalogV2,
    selectedService: ServiceCatalogItemV2?,
    prepare: suspend (PendingServiceEvidence, ServiceCatalogRequirementV2) -> List<ComplaintEvidence>,
    onBusy: (Boolean) -> Unit,
    onConsumed: (List<ComplaintEvidence>, String) -> Unit
) {
    LaunchedEffect(
        evidence,
        owner,
        barangay,
        catalog.catalogVersion,
        catalog.isAuthoritative,
        selectedService?.serviceCode
    ) {
        // Missing evidence, no URIs, or a non-authoritative catalog exit without calling
        // onConsumed, so the evidence stays pending for a later run.
        val pending = evidence ?: return@LaunchedEffect
        if (pending.uris.isEmpty()) return@LaunchedEffect
        if (!catalog.isAuthoritative) return@LaunchedEffect
        val requirement =
            selectedService?.requirements?.firstOrNull { it.code == pending.requirementCode }
        // Stale evidence is consumed with no files, so it cannot attach to a different service or
        // requirement.
        if (!pending.matches(
                owner,
                barangay,
                catalog.catalogVersion,
                selectedService?.serviceCode.orEmpty()
            ) || requirement == null || !requirement.uploadRequired
        ) {
            onConsumed(
                emptyList(),
                "The service or requirement changed. Select the files again for the current service."
            )
            return@LaunchedEffect
        }

        onBusy(true)
        try {
            val prepared = prepare(pending, requirement)
            onConsumed(
                prepared,
                when {
                    prepared.isEmpty() ->
                        "Files could not be read. Select them again; no request was sent."
                    // With 3 URIs and 2 prepared files, the prepared files are kept and the limits
                    // message is shown; an empty message means every file was prepared.
                    prepared.size != pending.uris.size ->
                        "Some files exceeded the published count, type or size limit. Review the attached files."
                    else -> ""
                }
            )
        } catch (e: CancellationException) {
            // Cancellation must propagate to the effect's coroutine.
            throw e
        } catch (e: Exception) {
            onConsumed(
                emptyList(),
                "Files could not be read. Select them again; no request was sent."
            )
        } finally {
            // Runs on success, failure and cancellation, so the busy flag is always cleared once
            // it has been set.
            onBusy(false)
        }
    }
}
