/*
 * Shows the services tab: the category chips, a card for each catalog service in the chosen
 * category, and links to document requests and the city guides. Tapping a service stores its code
 * and opens the request form. The form then takes over the whole tab, or a setup gate card does if
 * the resident cannot start requests yet. Closing the form clears the open flag but keeps the
 * stored code.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The services: request categories and the catalog's services in the chosen one, the way to the
 * document requests and the city guides, and the new request form for the service chosen. The
 * category and whether the form is open live in CitizenApp, so a trip elsewhere and back keeps them.
 */
@Composable
internal fun ServicesScreen(
    dashboard: Dashboard?,
    requestedCategory: MutableState<String?>,
    openServiceRequestForm: MutableState<Boolean>,
    onSubmit: (NewServiceRequest, (CitizenCreateOutcome) -> Unit) -> Unit,
    appointments: ServiceRequestAppointmentGateway,
    onOpen: (String) -> Unit
) {
    // This is kept before the early return so the saved choice stays in composition, and so
    // survives, while the dashboard is still null.
    val selectedServiceCode = rememberSaveable { mutableStateOf("") }
    if (dashboard == null) {
        Text(citizenUiText("Loading your profile…", "Nilo-load ang iyong profile…"))
        return
    }
    val catalog = dashboard.serviceRequestCatalog
    // The code starts as an empty string, so selected stays null until a service is tapped. An
    // open flag without a matching service then shows the list, not the form.
    val selected = catalog.serviceFor(selectedServiceCode.value)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(citizenUiText("Services", "Mga serbisyo"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        // The form needs both the open flag and a found service. Returning from the Column hides
        // the chips and list while the form or gate card is up.
        if (openServiceRequestForm.value && selected != null) {
            if (!dashboard.canStartResidentRequests()) {
                // A resident who may not start requests gets the gate card, whose action opens the
                // "resident_setup" destination.
                ResidentRequestGateCard(residentRequestGatePresentation(dashboard)) { onOpen("resident_setup") }
            } else {
                NewServiceRequestForm(dashboard, selected, onSubmit, appointments) { openServiceRequestForm.value = false }
            }
            return@Column
        }
        // A null category is passed to the chips as an empty string. Picking a chip writes it back
        // as the requested category.
        CitizenChoiceChips(stringResource(R.string.services_request_categories), dashboard.serviceCategories, requestedCategory.value.orEmpty()) {
            requestedCategory.value = it
        }
        if (!catalog.isAuthoritative) {
            // Without the published catalog nothing can be filed here; the kinds of help are still named.
            Text(citizenUiText("Online service requests are not available right now.", "Hindi pa maaaring mag-request online sa ngayon."))
            CitizenServiceProcesses.barangayServiceTypes.forEach { Text("• ${citizenFormOption(it)}") }
        }
        // A null category shows every service. Otherwise only services whose category matches
        // exactly are listed.
        catalog.services.filter { requestedCategory.value == null || it.category == requestedCategory.value }.forEach { service ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(service.name, style = MaterialTheme.typography.titleMedium)
                    // The parts are joined with " · ", and listOfNotNull drops a blank processing
                    // time and the appointment note when no hold is needed. For example, category
                    // "Health", fee 150.0 in "PHP", a blank time and no hold give "Health · PHP
                    // 150.00". A fee of 0 shows "No fee".
                    Text(
                        listOfNotNull(
                            service.category,
                            if (service.feeAmount > 0) "${service.feeCurrency} %.2f".format(service.feeAmount) else citizenUiText("No fee", "Walang bayad"),
                            service.processingTime.ifBlank { null },
                            citizenUiText("Appointment needed", "Kailangan ng appointment").takeIf { service.requiresApplicationHold }
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Services outside the simple flow show their own unavailable message, or the
                    // generic one when that message is blank.
                    if (service.canSubmitInSimpleFlow) {
                        // Both writes are needed: the form only opens once the flag is true and
                        // the code resolves to a service.
                        CitizenActionPill(label = citizenUiText("Request ${service.name}", "Mag-request ng ${service.name}"), icon = Icons.Filled.ArrowForward, onClick = {
                            selectedServiceCode.value = service.serviceCode
                            openServiceRequestForm.value = true
                        })
                    } else {
                        Text(service.unavailableMessage.ifBlank { citizenUiText("Not available online.", "Hindi available online.") })
                    }
                }
            }
        }
        // These links go to the wider app through onOpen, keyed by the destination strings
        // "Document request" and "City Guide".
        CitizenFormActionRow {
            CitizenOutlinedButton(onClick = { onOpen("Document request") }) {
                CitizenButtonLabel(text = citizenUiText("Request a document", "Mag-request ng dokumento"), icon = Icons.Filled.Description)
            }
            CitizenOutlinedButton(onClick = { onOpen("City Guide") }) {
                CitizenButtonLabel(text = stringResource(R.string.services_city_guides), icon = Icons.Filled.MenuBook)
            }
        }
    }
}
