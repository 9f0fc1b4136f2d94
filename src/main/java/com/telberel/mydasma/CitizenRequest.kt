/*
 * Holds one citizen request as an immutable value: identifying text, a summary of the latest
 * event, and nested sections for timeline, workflow, actions, decision, payment, receipt,
 * compliance and paging.
 */
package com.telberel.mydasma

/**
 * Only the nine string fields are required. The timeline defaults to empty, both detail sections
 * default to null, and every other section defaults to its no-argument instance.
 */
data class CitizenRequest(
    val reference: String,
    val title: String,
    val status: String,
    val createdAt: String,
    val kind: String,
    val requestGroup: String,
    val lastEventTitle: String,
    val lastEventDetails: String,
    val lastEventAt: String,
    val timeline: List<RequestTimelineEvent> = emptyList(),
    val complaintDetails: ComplaintDetails? = null,
    val serviceDetails: ServiceDetails? = null,
    val workflow: CitizenRequestWorkflow = CitizenRequestWorkflow(),
    val actions: CitizenRequestActions = CitizenRequestActions(),
    val decision: CitizenRequestDecision = CitizenRequestDecision(),
    val payment: CitizenRequestPayment = CitizenRequestPayment(),
    val receipt: CitizenRequestReceipt = CitizenRequestReceipt(),
    val compliance: CitizenRequestCompliance = CitizenRequestCompliance(),
    val timelinePage: CitizenRequestPageInfo = CitizenRequestPageInfo()
)
