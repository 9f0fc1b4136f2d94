/*
 * Checks a citizen's document request against the chosen service definition, and builds a service
 * catalog from plain service names. validateDocumentFlow reads a DocumentFlowValidationInput
 * together with the service's form fields, requirements, appointment stage and payment options. It
 * returns the issues it finds, each keyed by the form field it concerns. legacyDocumentCatalog
 * produces DocumentServiceDefinition entries whose fields, purposes and payment option are fixed
 * in code.
 */
package com.telberel.mydasma

/**
 * Collects every failing rule rather than stopping at the first one; an empty list means the input
 * passes.
 */
fun validateDocumentFlow(input: DocumentFlowValidationInput): List<DocumentFlowValidationIssue> {
    val errors = mutableListOf<DocumentFlowValidationIssue>()
    val service = input.service
    // With no service there are no other rules to check, so a missing service yields exactly one
    // issue.
    if (service == null) {
        errors += DocumentFlowValidationIssue("service", "Choose a document or clearance.")
    } else {
        if (input.barangay.isBlank()) {
            errors += DocumentFlowValidationIssue("barangay", "Choose your barangay.")
        }
        // Subdivision is optional: a blank value passes, but any non-blank value must be found in
        // canonicalSubdivisions, so free text such as a misspelled area name is rejected.
        if (
            input.subdivision.isNotBlank() &&
            input.subdivision !in input.canonicalSubdivisions
        ) {
            errors += DocumentFlowValidationIssue(
                "subdivision",
                "Choose a registered subdivision or area, or leave it blank."
            )
        }
        if (input.addressLine.isBlank()) {
            errors += DocumentFlowValidationIssue("address_line", "Enter your house and street address.")
        }
        if (service.purposeRequired && input.purpose.isBlank()) {
            errors += DocumentFlowValidationIssue(
                "purpose",
                "Tell the barangay what the document will be used for."
            )
        }
        if (input.contactNo.isBlank()) {
            errors += DocumentFlowValidationIssue("contact_no", "Enter a contact number.")
        }
        // The preferred contact is taken from the details map rather than from a dedicated input
        // field, and it must be one of CitizenPreferredContactOptions.
        if (
            documentPreferredContact(input.details) !in
            CitizenPreferredContactOptions
        ) {
            errors += DocumentFlowValidationIssue("preferred_contact", "Choose a published contact preference.")
        }

        // Any value other than exactly "Self", including a blank one, is treated as applying for
        // someone else. Such requests need the subject's name, the relationship and the authority
        // basis.
        if (input.applicationFor != "Self") {
            if (input.subjectFullName.isBlank()) {
                errors += DocumentFlowValidationIssue(
                    "subject_full_name",
                    "Enter the full name that must appear on the document."
                )
            }
            if (input.relationshipToSubject.isBlank()) {
                errors += DocumentFlowValidationIssue(
                    "relationship_to_subject",
                    "Enter your relationship to the document subject."
                )
            }
            if (input.authorityBasis.isBlank()) {
                errors += DocumentFlowValidationIssue(
                    "authority_basis",
                    "Explain your parental, guardianship, or representative authority."
                )
            }
            // Only minor child applications also need the subject's birth date.
            if (
                input.applicationFor == "Minor child" &&
                input.subjectBirthDate.isBlank()
            ) {
                errors += DocumentFlowValidationIssue(
                    "subject_birth_date",
                    "Enter the minor child's birth date."
                )
            }
        }
        if (service.requiresFirstTimeJobseekerOath && !input.ftjOathAccepted) {
            errors += DocumentFlowValidationIssue(
                "ftj_oath",
                "Accept the First-Time Jobseeker Oath of Undertaking."
            )
        }
        // Only services that offer both routes ask the applicant to pick one; other modes skip
        // this check.
        if (
            service.businessClearanceMode == "Both" &&
            input.businessClearanceUse.isBlank()
        ) {
            errors += DocumentFlowValidationIssue(
                "business_clearance_use",
                "Choose the eBOSS permit route or non-permit barangay route."
            )
        }

        // A key missing from details is checked as an empty string. Each field's own
        // validationIssue supplies the message, and the issue is keyed by the field code.
        service.formFields.forEach { field ->
            val value = input.details[field.code].orEmpty()
            field.validationIssue(value)?.let {
                errors += DocumentFlowValidationIssue(field.code, it)
            }
        }

        // Only requirements that are both required and need an upload are checked. Each missing
        // one yields its own issue; for example, a missing requirement with code "valid_id" gives
        // the key "attachment:valid_id".
        service.requirements
            .filter { it.required && it.uploadRequired }
            .forEach { requirement ->
                if (requirement.code !in input.attachmentRequirementCodes) {
                    errors += DocumentFlowValidationIssue(
                        "attachment:${requirement.code}",
                        "Attach ${requirement.label}."
                    )
                }
            }

        // This check and the next cannot both fire, because this one needs no appointment and the
        // next needs an appointment whose token is blank.
        if (
            service.appointmentStage == DocumentAppointmentStage.APPLICATION &&
            input.appointment == null
        ) {
            errors += DocumentFlowValidationIssue(
                "appointment",
                "Choose an available date and AM or PM session."
            )
        }
        // A chosen slot without a live token was picked from an old schedule.
        if (
            service.appointmentStage == DocumentAppointmentStage.APPLICATION &&
            input.appointment?.availabilityToken?.isBlank() == true
        ) {
            errors += DocumentFlowValidationIssue(
                "appointment",
                "Refresh the schedule and choose a live available slot."
            )
        }
        // A payment choice is mandatory only when the service charges a fee and at least one
        // option is enabled. A zero fee or no enabled options lets a blank choice pass. This check
        // and the next never both fire, since one needs a blank choice and the other a non-blank
        // one.
        if (service.feeAmount > 0.0 && service.paymentOptions.any { it.enabled } &&
            input.paymentChoice.isBlank()
        ) {
            errors += DocumentFlowValidationIssue(
                "payment",
                "Choose how you will pay the document fee."
            )
        }
        // A non-blank choice must match the code of an enabled option, so picking a disabled
        // option fails here. When the service lists no options at all, any choice is accepted.
        if (
            input.paymentChoice.isNotBlank() &&
            service.paymentOptions.isNotEmpty() &&
            service.paymentOptions.none { it.enabled && it.code == input.paymentChoice }
        ) {
            errors += DocumentFlowValidationIssue(
                "payment",
                "Choose an available payment option from the current service guide."
            )
        }
        // The waiver reason comes from details under "_waiver_reason". This check runs whatever
        // the payment checks found, so a "waiver_review" choice the service does not offer, with
        // no reason given, produces both a payment issue and a waiver_reason issue.
        if (input.paymentChoice == "waiver_review") {
            val reason = input.details["_waiver_reason"].orEmpty()
            if (reason.isBlank()) {
                errors += DocumentFlowValidationIssue(
                    "waiver_reason",
                    "Explain why you qualify for the published fee-waiver review."
                )
            }
        }
        if (!input.privacyConsent) {
            errors += DocumentFlowValidationIssue(
                "privacy",
                "Read and accept the privacy notice before submitting."
            )
        }
    }
    return errors
}

/**
 * Builds a catalog from plain service names, using definitions fixed in this function, and marks
 * it with version "legacy-1" and source BASIC_LEGACY.
 */
fun legacyDocumentCatalog(
    serviceNames: List<String>,
    barangay: String
): DocumentServiceCatalog {
    val canonical = CitizenServiceProcesses.documentTypes
    // Unknown names are dropped, and if none remain, including for an empty list, every canonical
    // document type is offered. For example, ["Barangay ID", "Unknown"] keeps only "Barangay ID",
    // while ["Unknown"] yields all canonical types. The filter keeps duplicates, which give
    // services with the same code.
    val names = serviceNames
        .filter { it in canonical }
        .ifEmpty { canonical }
    // Each code is a slug of its label: the label is lowercased, each run of non-alphanumerics
    // becomes one underscore, and edge underscores are trimmed, so "Barangay Clearance" becomes
    // "barangay_clearance". Only three exact labels get extra form fields. With appointmentStage
    // NONE, validateDocumentFlow's appointment checks never apply to these services.
    return DocumentServiceCatalog(
        version = "legacy-1",
        barangay = barangay,
        services = names.map { label ->
            DocumentServiceDefinition(
                code = label.lowercase()
                    .replace(Regex("[^a-z0-9]+"), "_")
                    .trim('_'),
                name = label,
                category = label,
                description = "Submit a basic request to your barangay.",
                purposes = listOf("Employment", "School", "Bank", "Travel", "Business", "Other"),
                formFields = when (label) {
                    "Barangay Clearance" -> listOf(
                        DocumentFormFieldDefinition(
                            code = "request_type",
                            label = "Request type",
                            type = DocumentFieldType.SELECT,
                            required = true,
                            options = listOf("New", "Renewal", "Reprint")
                        ),
                        DocumentFormFieldDefinition(
                            code = "valid_id_presented",
                            label = "Valid ID presented",
                            required = true
                        ),
                        DocumentFormFieldDefinition(
                            code = "cedula_no",
                            label = "Cedula / CTC no."
                        )
                    )
                    "Business Clearance" -> listOf(
                        DocumentFormFieldDefinition(
                            code = "business_name",
                            label = "Business name",
                            required = true
                        ),
                        DocumentFormFieldDefinition(
                            code = "business_owner",
                            label = "Business owner",
                            required = true
                        ),
                        DocumentFormFieldDefinition(
                            code = "business_address",
                            label = "Business address",
                            required = true
                        ),
                        DocumentFormFieldDefinition(
                            code = "business_type",
                            label = "Business type",
                            required = true
                        )
                    )
                    "Barangay ID" -> listOf(
                        DocumentFormFieldDefinition(
                            code = "id_type",
                            label = "ID request type",
                            type = DocumentFieldType.SELECT,
                            required = true,
                            options = listOf("New", "Renewal", "Replacement")
                        ),
                        DocumentFormFieldDefinition(
                            code = "emergency_contact",
                            label = "Emergency contact",
                            required = true
                        ),
                        DocumentFormFieldDefinition(
                            code = "emergency_number",
                            label = "Emergency contact number",
                            type = DocumentFieldType.PHONE,
                            required = true
                        )
                    )
                    else -> emptyList()
                },
                feeLabel = "Fee confirmed by the barangay",
                feeNote = "Live fees, requirements, and appointment slots are not available from this server yet.",
                appointmentStage = DocumentAppointmentStage.NONE,
                paymentOptions = listOf(
                    DocumentPaymentOption(
                        code = "pay_at_barangay",
                        label = "Pay at barangay",
                        description = "The barangay will confirm any official fee."
                    )
                )
            )
        },
        source = DocumentCatalogSource.BASIC_LEGACY
    )
}
