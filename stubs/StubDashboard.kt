// Stand-in for the MyDasma backend, which can't be had here: builds the bootstrap answer from the
// server state, in the shape ApiClient.bootstrap parses.
package com.telberel.mydasma.stubs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the bootstrap JSON from the shared StubState. Announcements and public records are
 * filtered to the account's barangay, plus entries with no barangay; with no account, nothing is
 * filtered and the answer ends before any account fields. Reports, actions and the account's own
 * requests are cut to the first 20, each with a page object that gives shown and total counts.
 * Notifications and requests are listed in reverse of their stored order. The profile setup stage
 * depends first on email verification and then on resident status.
 */
object StubDashboard {
    fun accountJson(account: StubAccount): JSONObject = JSONObject()
        .put("id", account.id)
        .put("full_name", account.fullName)
        .put("email", account.email)
        .put("pending_email", account.pendingEmail)
        .put("contact_no", account.contactNo)
        .put("barangay_name", account.barangay)
        .put("profile_photo_url", if (account.profilePhoto == null) "" else "https://portal.example/sites/bims/public/citizen_profile_photo.php?account=${account.id}")
        .put("email_verified", account.emailVerified)

    /** The public dashboard when [account] is null; otherwise that account's dashboard. */
    fun build(state: StubState, account: StubAccount?): JSONObject {
        val records = state.publicRecords.filter { account == null || it.barangay.isEmpty() || it.barangay == account.barangay }
        val allReports = records.filter { it.kind == "report" }
        val allActions = records.filter { it.kind == "action" }
        val reports = allReports.take(PAGE_SIZE)
        val actions = allActions.take(PAGE_SIZE)
        val json = JSONObject()
            .put("brand_theme", state.brandTheme)
            .put("theme_revision", state.themeRevision)
            .put("barangays", JSONArray(state.barangays))
            .put("subdivisions_by_barangay", JSONObject().also { map ->
                state.subdivisions.forEach { (barangay, names) -> map.put(barangay, JSONArray(names)) }
            })
            .put("service_categories", JSONArray(state.serviceCategories))
            .put("service_types", JSONArray(state.catalog.map { it.name }))
            .put("complaint_categories", JSONArray(state.complaintCategories))
            .put("complaint_priorities", JSONArray(state.complaintPriorities))
            .put("announcements", JSONArray(state.announcements
                .filter { account == null || it.barangay.isEmpty() || it.barangay == account.barangay }
                .map {
                    JSONObject().put("id", it.id).put("title", it.title).put("message", it.message)
                        .put("barangay", it.barangay).put("category", it.category).put("priority", it.priority)
                }))
            .put("hotlines", JSONArray(state.hotlines.map {
                JSONObject().put("office_name", it.officeName).put("category", it.category)
                    .put("contact_no", it.contactNo).put("notes", it.notes).put("is_emergency", it.emergency)
            }))
            .put("reports", JSONArray(reports.map {
                JSONObject().put("id", it.id).put("title", it.title).put("summary", it.summary)
                    .put("report_type", "Budget").put("period_label", it.publishedAt.take(4))
                    .put("document_url", "").put("barangay_name", it.barangay).put("published_at", it.publishedAt)
            }))
            .put("reports_page", page(reports.size, allReports.size))
            .put("actions", JSONArray(actions.map {
                JSONObject().put("id", it.id).put("title", it.title).put("status", it.status)
                    .put("public_update", it.summary).put("barangay_name", it.barangay).put("updated_at", it.publishedAt)
            }))
            .put("actions_page", page(actions.size, allActions.size))
            .put("service_request_catalog", serviceCatalog(state))
            .put("complaint_privacy_notice_version", state.privacyNoticeVersion)
            .put("complaint_location_contract_version", 2)
            .put("citywide_push_ready", state.pushProjectId.isNotEmpty())
            .put("citywide_push_project_id", state.pushProjectId)
        if (account == null) return json
        val notifications = state.notifications.filter { it.accountId == account.id }.asReversed()
        val ownRequests = state.requests.filter { it.accountId == account.id }.asReversed()
        return json
            .put("account", accountJson(account))
            .put("notifications", JSONArray(notifications.map {
                JSONObject().put("key", it.key).put("type", it.type).put("title", it.title)
                    .put("message", it.message).put("reference", it.reference).put("created_at", it.createdAt)
                    .put("is_read", it.read).put("destination_screen", it.destinationScreen)
            }))
            .put("requests", JSONArray(ownRequests.take(PAGE_SIZE).map(StubRequestActions::requestJson)))
            .put("request_page", JSONObject()
                .put("next_cursor", if (ownRequests.size > PAGE_SIZE) ownRequests[PAGE_SIZE - 1].reference else "")
                .put("has_more", ownRequests.size > PAGE_SIZE)
                .put("page_size", PAGE_SIZE)
                .put("total_items", ownRequests.size))
            .put("request_counts", JSONObject()
                .put("complaint", ownRequests.count { it.kind == "complaint" })
                .put("service", ownRequests.count { it.kind == "service" }))
            .put("profile_setup", profileSetup(account))
            .put("resident_enrollment_draft", StubResidentActions.draftJson(state, account))
            .also { if (account.residentStatus != null) it.put("resident_enrollment", residentEnrollment(account)) }
    }

    /** The list row of a request, in the shape ApiClient's request parser reads. */
    fun requestJson(request: StubRequest): JSONObject {
        val last = request.events.last()
        return JSONObject()
            .put("reference", request.reference)
            .put("title", request.title)
            .put("status", request.status)
            .put("created_at", request.createdAt)
            .put("kind", request.kind)
            .put("request_group", request.kind)
            .put("last_event_title", last.second)
            .put("last_event_details", "")
            .put("last_event_at", last.third)
            .put("timeline", JSONArray(request.events.map {
                JSONObject().put("status", it.first).put("title", it.second).put("details", "").put("created_at", it.third)
            }))
            .also { json -> StubDocumentActions.serviceJson(request.reference)?.let { json.put("service", it) } }
    }

    private fun residentEnrollment(account: StubAccount): JSONObject = JSONObject()
        .put("id", StubResidentActions.enrollmentOf(account)?.id ?: account.id)
        .put("reference", "RE-%06d".format(account.id))
        .put("status", account.residentStatus)
        .put("requested_fields", StubResidentActions.requestedFieldsJson(account))
        .put("correction_note", StubResidentActions.enrollmentOf(account)?.correctionNote.orEmpty())
        .put("current_values", JSONObject(StubResidentActions.enrollmentOf(account)?.values
            ?: mapOf("full_name" to account.fullName, "barangay" to account.barangay)))
        .put("correction_requested_at", StubResidentActions.enrollmentOf(account)?.correctionRequestedAt.orEmpty())
        .put("official_resident_number", account.officialResidentNumber)

    private const val PAGE_SIZE = 20

    private fun page(shown: Int, total: Int): JSONObject = JSONObject()
        .put("total_items", total).put("shown_items", shown).put("has_more", total > shown).put("page_size", PAGE_SIZE)

    private fun serviceCatalog(state: StubState): JSONObject = JSONObject()
        .put("contract_version", 2)
        .put("catalog_version", state.catalogVersion)
        .put("privacy_notice_version", state.privacyNoticeVersion)
        .put("services", JSONArray(state.catalog.map { service ->
            JSONObject()
                .put("service_code", service.code)
                .put("name", service.name)
                .put("category", service.category)
                .put("available", true)
                .put("privacy_notice_version", state.privacyNoticeVersion)
                .put("fee", JSONObject().put("amount", service.fee).put("currency", "PHP"))
                .put("processing_time", service.processingTime)
                .put("appointment_required", service.appointmentStage.isNotEmpty())
                .put("appointment_stage", service.appointmentStage)
                .put("requirements", JSONArray(service.requirements.map { (code, label) ->
                    JSONObject().put("code", code).put("label", label).put("required", true).put("upload_required", true)
                }))
                .put("fields", JSONArray(service.fields.map { (key, label) ->
                    JSONObject().put("key", key).put("label", label).put("type", "text").put("required", true)
                }))
        }))

    /** The resident gate follows the account: email first, then the resident profile's review. */
    private fun profileSetup(account: StubAccount): JSONObject {
        val json = JSONObject().put("official_resident_number", account.officialResidentNumber)
            .put("account_link_pending", account.accountLinkPending).put("profile_source", account.profileSource)
        return when {
            !account.emailVerified -> json.put("stage", "complete_profile").put("status", "Verify your email")
                .put("can_submit_requests", false)
                .put("message", "Verify your email address, then complete your resident profile.")
                .put("action_label", "Resend verification")
            account.residentStatus == null -> json.put("stage", "complete_profile").put("status", "Not started")
                .put("can_submit_requests", false)
                .put("message", "Complete your resident profile so your barangay can verify you.")
                .put("action_label", "Complete profile")
            account.residentStatus == "Approved" -> json.put("stage", "approved").put("status", "Approved")
                .put("can_submit_requests", true)
                .put("message", "Your resident profile is verified.")
                .put("action_label", "View profile")
            account.residentStatus == "Needs Citizen Resubmission" -> json.put("stage", "update_needed")
                .put("status", "Needs update").put("can_submit_requests", false)
                .put("message", "Your barangay asked for corrections to your resident profile.")
                .put("action_label", "Update profile")
            else -> json.put("stage", "for_approval").put("status", account.residentStatus)
                .put("can_submit_requests", false)
                .put("message", "Waiting for barangay review.")
                .put("action_label", "View status")
        }
    }
}
