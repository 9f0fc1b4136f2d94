/*
 * Converts server JSON for citizen requests and the service catalog into Kotlin model objects,
 * with one public function per payload section. Each parser takes a nullable JSONObject. A null
 * input returns the model built with no arguments, except requestCounts, which returns null.
 * Fields are read with org.json opt getters, so absent or mistyped keys fall back to defaults
 * instead of throwing, and numeric limits are clamped to fixed ranges. Nested arrays go through
 * the private strings and objects helpers, and list entries without their identifying fields are
 * filtered out after mapping.
 */
package com.telberel.mydasma

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses citizen request payloads into models.
 * A missing object yields the model's default values.
 */
object CitizenRequestJson {
    /**
     * Missing strings become empty through optString. stageIndex and progressPercent default to -1
     * rather than 0, so a server-sent 0 stays distinguishable from an absent key.
     */
    fun workflow(json: JSONObject?): CitizenRequestWorkflow {
        if (json == null) return CitizenRequestWorkflow()
        return CitizenRequestWorkflow(
            contractVersion = json.optInt("contract_version", 0),
            stageCode = json.optString("stage_code"),
            stageLabel = json.optString("stage_label"),
            stageIndex = json.optInt("stage_index", -1),
            stageCount = json.optInt("stage_count", 0),
            progressPercent = json.optInt("progress_percent", -1),
            outcome = json.optString("outcome"),
            nextAction = json.optString("next_action"),
            nextActionLabel = json.optString("next_action_label"),
            officeSlaDueAt = json.optString("office_sla_due_at"),
            citizenReplyDueAt = json.optString("citizen_reply_due_at"),
            isOverdue = json.optBoolean("is_overdue", false),
        )
    }

    fun actions(json: JSONObject?): CitizenRequestActions {
        if (json == null) return CitizenRequestActions()
        // Support flags are keyed by the trimmed, lowercased key, so "Photo" and " photo " share
        // one entry and whichever the keys() iterator yields last wins. Blank keys are dropped.
        val supportsAttachments = mutableMapOf<String, Boolean>()
        val supportsAttachmentsJson = json.optJSONObject("supports_attachments")
        if (supportsAttachmentsJson != null) {
            val keys = supportsAttachmentsJson.keys()
            while (keys.hasNext()) {
                val rawKey = keys.next()
                val key = rawKey.trim().lowercase()
                if (key.isNotBlank()) {
                    // The value is read with rawKey, not the normalized key, because the JSON
                    // object still holds the original spelling. A value that optBoolean cannot
                    // read as a boolean becomes false.
                    supportsAttachments[key] = supportsAttachmentsJson.optBoolean(rawKey, false)
                }
            }
        }

        val attachmentCapabilities = mutableMapOf<String, CitizenRequestAttachmentCapability>()
        val attachmentCapabilitiesJson = json.optJSONObject("attachment_capabilities")
        if (attachmentCapabilitiesJson != null) {
            val keys = attachmentCapabilitiesJson.keys()
            while (keys.hasNext()) {
                val rawKey = keys.next()
                val key = rawKey.trim().lowercase()
                // A value that is not a JSON object is skipped, as is a blank key; either case
                // leaves no map entry.
                val capabilityJson = attachmentCapabilitiesJson.optJSONObject(rawKey) ?: continue
                if (key.isBlank()) continue
                // Requirement maxFiles is clamped to 1..8, so 0 becomes 1 and 12 becomes 8. Byte
                // limits only raise negatives to 0. Requirements lacking either a key or a label
                // are removed after mapping.
                val requirements = objects(capabilityJson.optJSONArray("requirements")) { item ->
                    CitizenRequestAttachmentRequirement(
                        requirementKey = item.optString("requirement_key"),
                        label = item.optString("label"),
                        instructions = item.optString("instructions"),
                        status = item.optString("status", "Pending"),
                        maxFiles = item.optInt("max_files", 1).coerceIn(1, 8),
                        maxFileSizeBytes = item.optLong("max_file_size_bytes", 0L).coerceAtLeast(0L),
                        maxTotalSizeBytes = item.optLong("max_total_size_bytes", 0L).coerceAtLeast(0L),
                        acceptedMimeTypes = strings(item.optJSONArray("accepted_mime_types"))
                            .map(String::trim)
                            .filter(String::isNotBlank)
                            .distinct(),
                    )
                }.filter { it.requirementKey.isNotBlank() && it.label.isNotBlank() }
                // The capability's own maxFiles defaults to 0 and may stay 0, unlike its
                // requirements. A later raw key that normalizes to the same key replaces the
                // earlier capability.
                attachmentCapabilities[key] = CitizenRequestAttachmentCapability(
                    supported = capabilityJson.optBoolean("supported", false),
                    mode = capabilityJson.optString("mode", "none"),
                    maxFiles = capabilityJson.optInt("max_files", 0).coerceIn(0, 8),
                    maxFileSizeBytes = capabilityJson.optLong("max_file_size_bytes", 0L).coerceAtLeast(0L),
                    maxTotalSizeBytes = capabilityJson.optLong("max_total_size_bytes", 0L).coerceAtLeast(0L),
                    acceptedMimeTypes = strings(capabilityJson.optJSONArray("accepted_mime_types"))
                        .map(String::trim)
                        .filter(String::isNotBlank)
                        .distinct(),
                    requirementKey = capabilityJson.optString("requirement_key"),
                    requirementLabel = capabilityJson.optString("requirement_label"),
                    requirements = requirements,
                    requiresRequirementSelection = capabilityJson.optBoolean("requires_requirement_selection", false),
                    helperText = capabilityJson.optString("helper_text"),
                )
            }
        }

        // Correction fields keep JSON array order, and maxLength defaults to 500 and is clamped to
        // 1..5000. Fields with a blank key or label are discarded only after the whole field,
        // including its options map, has been built.
        val correctionFields = objects(json.optJSONArray("correction_fields")) { item ->
            CitizenRequestActionField(
                key = item.optString("key"),
                label = item.optString("label"),
                type = item.optString("type", "text"),
                required = item.optBoolean("required", false),
                options = strings(item.optJSONArray("options")),
                dependsOn = item.optString("depends_on"),
                optionsByParent = buildMap {
                    // Parent keys are used exactly as sent, with no trimming or lowercasing,
                    // unlike the attachment maps. A parent whose list is empty after trimming,
                    // blank removal and deduplication is omitted, so [" ", ""] adds nothing.
                    val optionsJson = item.optJSONObject("options_by_parent")
                    if (optionsJson != null) {
                        val keys = optionsJson.keys()
                        while (keys.hasNext()) {
                            val parent = keys.next()
                            val options = strings(optionsJson.optJSONArray(parent))
                                .map(String::trim).filter(String::isNotBlank).distinct()
                            if (parent.isNotBlank() && options.isNotEmpty()) put(parent, options)
                        }
                    }
                },
                maxLength = item.optInt("max_length", 500).coerceIn(1, 5_000),
                value = item.optString("value"),
            )
        }.filter { it.key.isNotBlank() && it.label.isNotBlank() }

        // optLong("id") yields 0 when the key is absent, and the id > 0 filter then drops that
        // attachment. It also drops any attachment without an original name. A negative fileSize
        // becomes 0.
        val evidenceAttachments = objects(json.optJSONArray("evidence_attachments")) { item ->
            CitizenRequestEvidenceAttachment(
                id = item.optLong("id"),
                formalActionNo = item.optString("formal_action_no"),
                action = item.optString("action"),
                originalName = item.optString("original_name"),
                mimeType = item.optString("mime_type"),
                fileSize = item.optLong("file_size", 0L).coerceAtLeast(0L),
                sha256 = item.optString("sha256"),
                createdAt = item.optString("created_at"),
                downloadUrl = item.optString("download_url"),
            )
        }.filter { it.id > 0 && it.originalName.isNotBlank() }

        // allowed is trimmed, lowercased and turned into a set, so ["Cancel", " cancel"] becomes
        // {"cancel"}. A negative rowVersion becomes 0. privacyNoticeVersion is read from
        // requires_privacy_notice_version, not the privacy_notice_version key used by compliance.
        return CitizenRequestActions(
            rowVersion = json.optInt("row_version", 0).coerceAtLeast(0),
            allowed = strings(json.optJSONArray("allowed"))
                .map { it.trim().lowercase() }
                .filter(String::isNotBlank)
                .toSet(),
            privacyNoticeVersion = json.optString("requires_privacy_notice_version"),
            correctionFields = correctionFields,
            supportsAttachments = supportsAttachments,
            attachmentCapabilities = attachmentCapabilities,
            evidenceAttachments = evidenceAttachments,
        )
    }

    /**
     * Every key is optional. Strings default to empty and canAppeal to false, so a partial
     * decision object still yields a complete model.
     */
    fun decision(json: JSONObject?): CitizenRequestDecision {
        if (json == null) return CitizenRequestDecision()
        return CitizenRequestDecision(
            code = json.optString("code"),
            label = json.optString("label"),
            decisionNo = json.optString("decision_no"),
            reason = json.optString("reason"),
            legalBasis = json.optString("legal_basis"),
            authority = json.optString("authority"),
            decidedAt = json.optString("decided_at"),
            canAppeal = json.optBoolean("can_appeal", false),
            appealDueAt = json.optString("appeal_due_at"),
            appealInstructions = json.optString("appeal_instructions"),
            appealContact = json.optString("appeal_contact"),
            appealNo = json.optString("appeal_no"),
            appealStatus = json.optString("appeal_status"),
            appealResolution = json.optString("appeal_resolution"),
            appealResolutionBasis = json.optString("appeal_resolution_basis"),
        )
    }

    /**
     * Currency falls back to PHP both when the key is missing, through the optString fallback, and
     * when it is present but blank, through ifBlank. A negative amount is clamped to 0.0.
     */
    fun payment(json: JSONObject?): CitizenRequestPayment {
        if (json == null) return CitizenRequestPayment()
        return CitizenRequestPayment(
            status = json.optString("status"),
            amount = json.optDouble("amount", 0.0).coerceAtLeast(0.0),
            currency = json.optString("currency", "PHP").ifBlank { "PHP" },
            reference = json.optString("reference"),
            instructions = json.optString("instructions"),
            receiptUrl = json.optString("receipt_url"),
        )
    }

    /**
     * All four fields are plain strings that default to empty; no URL is parsed or checked.
     */
    fun receipt(json: JSONObject?): CitizenRequestReceipt {
        if (json == null) return CitizenRequestReceipt()
        return CitizenRequestReceipt(
            reference = json.optString("reference"),
            issuedAt = json.optString("issued_at"),
            documentUrl = json.optString("document_url"),
            verificationUrl = json.optString("verification_url"),
        )
    }

    /**
     * legalHold defaults to false when the key is missing or unreadable as a boolean.
     */
    fun compliance(json: JSONObject?): CitizenRequestCompliance {
        if (json == null) return CitizenRequestCompliance()
        return CitizenRequestCompliance(
            privacyNoticeVersion = json.optString("privacy_notice_version"),
            retentionNotice = json.optString("retention_notice"),
            privacyContact = json.optString("privacy_contact"),
            dataSubjectRequest = json.optString("data_subject_request"),
            legalHold = json.optBoolean("legal_hold", false),
        )
    }

    /**
     * Accepts only integral values already stored as Int or Long. For example, 5 gives 5, -1 gives
     * null, and a Long of 3000000000 exceeds Int.MAX_VALUE and gives null. A Double or a numeric
     * string also gives null, whereas optInt would coerce it.
     */
    private fun JSONObject.wholeCountOrNull(key: String): Int? = when (val value = opt(key)) {
        is Int -> value.takeIf { it >= 0 }
        is Long -> value.takeIf { it in 0L..Int.MAX_VALUE.toLong() }?.toInt()
        else -> null
    }

    /**
     * Unlike the other parsers, this returns null instead of a default model. That happens for a
     * null object and also when either count is missing or invalid, so a caller never receives
     * only one of the two counts.
     */
    fun requestCounts(json: JSONObject?): CitizenRequestCounts? {
        if (json == null) return null
        val complaint = json.wholeCountOrNull("complaint") ?: return null
        val service = json.wholeCountOrNull("service") ?: return null
        return CitizenRequestCounts(complaint = complaint, service = service)
    }

    /**
     * pageSize defaults to 20 and is clamped to 1..100, so 0 becomes 1 and 250 becomes 100.
     * totalItems below 0 becomes 0.
     */
    fun page(json: JSONObject?): CitizenRequestPageInfo {
        if (json == null) return CitizenRequestPageInfo()
        return CitizenRequestPageInfo(
            nextCursor = json.optString("next_cursor"),
            hasMore = json.optBoolean("has_more", false),
            pageSize = json.optInt("page_size", 20).coerceIn(1, 100),
            totalItems = json.optInt("total_items", 0).coerceAtLeast(0),
        )
    }

    /**
     * Each service is built with its nested requirements and fields, then dropped whole if
     * serviceCode or name is blank. The fee object is looked up separately for amount and
     * currency; without it, the amount is 0.0 and the currency is PHP.
     */
    fun serviceCatalog(json: JSONObject?): ServiceRequestCatalogV2 {
        if (json == null) return ServiceRequestCatalogV2()
        return ServiceRequestCatalogV2(
            contractVersion = json.optInt("contract_version", 0),
            catalogVersion = json.optString("catalog_version"),
            privacyNoticeVersion = json.optString("privacy_notice_version"),
            services = objects(json.optJSONArray("services")) { service ->
                ServiceCatalogItemV2(
                    serviceCode = service.optString("service_code"),
                    name = service.optString("name"),
                    category = service.optString("category"),
                    available = service.optBoolean("available", false),
                    unavailableMessage = service.optString("unavailable_message"),
                    privacyNoticeVersion = service.optString("privacy_notice_version"),
                    feeAmount = service.optJSONObject("fee")?.optDouble("amount", 0.0)?.coerceAtLeast(0.0) ?: 0.0,
                    feeCurrency = service.optJSONObject("fee")?.optString("currency", "PHP")
                        ?.ifBlank { "PHP" } ?: "PHP",
                    processingTime = service.optString("processing_time"),
                    appointmentRequired = service.optBoolean("appointment_required", false),
                    appointmentStage = service.optString("appointment_stage"),
                    paymentPreferences = strings(service.optJSONArray("payment_preferences")),
                    waiverPolicy = service.optString("waiver_policy"),
                    requirements = objects(service.optJSONArray("requirements")) {
                        // maxFileSizeBytes defaults to 10 MiB (10485760) and is clamped to
                        // 1024..20971520, so 500 becomes 1024. required defaults to true here,
                        // unlike the other required flags in this parser. allowedMimeTypes are
                        // kept as sent, without the trimming applied to attachment capabilities.
                        ServiceCatalogRequirementV2(
                            code = it.optString("code"),
                            label = it.optString("label"),
                            instructions = it.optString("instructions"),
                            required = it.optBoolean("required", true),
                            uploadRequired = it.optBoolean("upload_required", false),
                            maxFiles = it.optInt("max_files", 1).coerceIn(1, 8),
                            maxFileSizeBytes = it.optLong("max_file_size_bytes", 10L * 1024L * 1024L)
                                .coerceIn(1024L, 20L * 1024L * 1024L),
                            allowedMimeTypes = strings(it.optJSONArray("allowed_mime_types")),
                        )
                    }.filter { it.code.isNotBlank() && it.label.isNotBlank() },
                    fields = objects(service.optJSONArray("fields")) {
                        // Catalog field maxLength is clamped to 1..2000, a narrower range than the
                        // 1..5000 used for correction fields.
                        ServiceCatalogFieldV2(
                            key = it.optString("key"),
                            label = it.optString("label"),
                            type = it.optString("type", "text"),
                            required = it.optBoolean("required", false),
                            options = strings(it.optJSONArray("options")),
                            maxLength = it.optInt("max_length", 500).coerceIn(1, 2_000),
                        )
                    }.filter { it.key.isNotBlank() && it.label.isNotBlank() },
                )
            }.filter { it.serviceCode.isNotBlank() && it.name.isNotBlank() },
        )
    }

    /**
     * When arr is null the size is 0 and the lambda never runs. The inner safe call only satisfies
     * the type checker, and orEmpty guards the element against null.
     */
    private fun strings(arr: JSONArray?): List<String> =
        List(arr?.length() ?: 0) { arr?.optString(it).orEmpty() }

    /**
     * Elements that are not JSON objects become null and are removed by mapNotNull, and transform
     * is never called on them. Output keeps array order, but positions shift when elements are
     * skipped.
     */
    private fun <T> objects(arr: JSONArray?, transform: (JSONObject) -> T): List<T> =
        List(arr?.length() ?: 0) { index -> arr?.optJSONObject(index)?.let(transform) }
            .mapNotNull { it }
}
