/*
 * Holds ready-made composable lambdas that the document clearance screens pass in as button
 * contents, field labels, placeholders and icons. Each member is a val built once when the object
 * is first used, so every caller shares one lambda instance. Values typed RowScope.() -> Unit go
 * in slots that lay their children out in a row, such as button content. Plain () -> Unit values
 * fit label, placeholder and icon slots. Text comes from citizenUiText string pairs, from string
 * resources through stringResource, or from literals. No member holds state; each lambda only
 * reads resources and the theme when it runs inside composition.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the document clearance flow.
 */
internal object DocumentFlowContent {
    /**
     * These four top labels pass two literal strings to citizenUiText instead of a resource id.
     * Changing their wording means editing this file, not the string resources.
     */
    internal val checkAgainLabel: @Composable RowScope.() -> Unit = { Text(text = citizenUiText("Check again", "Suriin muli")) }

    internal val viewMyRequestsLabel: @Composable RowScope.() -> Unit = { Text(text = citizenUiText("View My Requests", "Tingnan ang Mga Request Ko")) }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = { Text(text = citizenUiText("Try again", "Subukan muli")) }

    internal val chooseServiceLabel: @Composable RowScope.() -> Unit = { Text(text = citizenUiText("Choose service", "Pumili ng serbisyo")) }

    /**
     * Decorative icon with a null contentDescription, so screen readers skip it. serviceOptionIcon
     * draws the same icon as a separate instance.
     */
    internal val serviceStepIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Description,
        contentDescription = null
    ) }

    /**
     * RowScope places the Refresh icon, a 6 dp gap and the text from left to right. The icon has
     * no description, so screen readers announce only the button text.
     */
    internal val refreshCatalogLabel: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(6.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_refresh_catalog)
    ) }

    /**
     * Delegates the icon and text layout to CitizenButtonLabel, so the gap and icon position come
     * from that helper rather than from an inline Spacer. ArrowForward is an AutoMirrored icon, so
     * it flips to point the other way in right-to-left layouts.
     */
    internal val continueToDetailsLabel: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_continue_details),
        icon = Icons.AutoMirrored.Filled.ArrowForward
    ) }

    internal val serviceOptionIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Description,
        contentDescription = null
    ) }

    /**
     * The form-field labels below look up their text with stringResource each time they compose,
     * so they follow the resource configuration in effect at that moment.
     */
    internal val requestingCitizenLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.document_requesting_citizen)) }

    internal val subjectNameLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.document_subject_name)) }

    internal val subjectBirthDateLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.document_subject_birth_date)) }

    /**
     * This literal format hint is not localized. It only shows the expected date pattern; nothing
     * here checks the entered value against it.
     */
    internal val birthDatePlaceholder: @Composable () -> Unit = { Text(text = "YYYY-MM-DD") }

    internal val relationshipLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.document_relationship)) }

    internal val authorityBasisLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.document_authority_basis)) }

    internal val addressLineLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.document_address_line)) }

    internal val addressExample: @Composable () -> Unit = { Text(text = stringResource(R.string.document_address_example)) }

    internal val purposeDetailLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.document_purpose_detail)) }

    internal val contactNumberLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.document_contact_number)) }

    /**
     * Like most icons in this object, it has no contentDescription and takes Icon's default tint
     * from the surrounding content color.
     */
    internal val requirementIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.UploadFile,
        contentDescription = null
    ) }

    /**
     * takePhotoLabel, choosePhotoLabel and choosePdfLabel share one pattern: icon, 5 dp gap,
     * CitizenButtonText. Only the icon and the string resource differ, so a layout change has to
     * be made in all three.
     */
    internal val takePhotoLabel: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.AddAPhoto,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_take_photo)
    ) }

    internal val choosePhotoLabel: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.PhotoLibrary,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_choose_photo)
    ) }

    internal val choosePdfLabel: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.PictureAsPdf,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_choose_pdf)
    ) }

    /**
     * Draws the same CalendarMonth icon as appointmentPassIcon, bookPickupLabel and
     * rescheduleLabel.
     */
    internal val calendarIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.CalendarMonth,
        contentDescription = null
    ) }

    /**
     * Has the same layout as refreshCatalogLabel, a Refresh icon with a 6 dp gap, but shows the
     * slot-refresh string.
     */
    internal val refreshSlotsLabel: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(6.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_refresh_slots)
    ) }

    /**
     * Same content as refreshSlotsLabel but a separate instance, so editing one does not change the
     * other.
     */
    internal val retrySlotsLabel: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(6.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_refresh_slots)
    ) }

    /**
     * Hard-coded English text. The asterisk marks the field as required. Unlike the labels around
     * it, this text goes through neither stringResource nor citizenUiText, so it reads the same in
     * every locale.
     */
    internal val waiverReasonLabel: @Composable () -> Unit = { Text(text = "Why you qualify for waiver review *") }

    internal val receiptIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.CheckCircle,
        contentDescription = null
    ) }

    /**
     * ArrowBack is AutoMirrored, so in right-to-left layouts the arrow still points toward the
     * previous step. backLabel uses the same icon and the same 5 dp gap.
     */
    internal val editLabel: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_edit)
    ) }

    /**
     * Pairs the submit text with CheckCircle, the same icon used by receiptIcon, acceptOfferLabel
     * and both keep-appointment labels.
     */
    internal val submitLabel: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_submit),
        icon = Icons.Default.CheckCircle
    ) }

    internal val viewRequestsLabel: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_view_requests),
        icon = Icons.Default.Description
    ) }

    internal val startAnotherLabel: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_start_another),
        icon = Icons.Default.Add
    ) }

    /**
     * queueIcon and appointmentIcon both draw Schedule as separate instances, so changing one
     * leaves the other as it is.
     */
    internal val queueIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Schedule,
        contentDescription = null
    ) }

    internal val appointmentPassIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.CalendarMonth,
        contentDescription = null
    ) }

    /**
     * Close marks the leave-waitlist action, matching declineOfferLabel.
     */
    internal val leaveWaitlistLabel: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_leave_waitlist),
        icon = Icons.Default.Close
    ) }

    internal val bookPickupLabel: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_book_pickup),
        icon = Icons.Default.CalendarMonth
    ) }

    /**
     * Same content as bookPickupLabel but a separate instance, so editing one does not change
     * the other.
     */
    internal val confirmPickupLabel: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_book_pickup),
        icon = Icons.Default.CalendarMonth
    ) }

    /**
     * Looks identical to queueIcon. Changing one does not change the other.
     */
    internal val appointmentIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Schedule,
        contentDescription = null
    ) }

    internal val acceptOfferLabel: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_accept_offer),
        icon = Icons.Default.CheckCircle
    ) }

    /**
     * CitizenButtonLabel handles the layout here as well. Only the resource id and the icon
     * separate this label from leaveWaitlistLabel.
     */
    internal val declineOfferLabel: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_decline_offer),
        icon = Icons.Default.Close
    ) }

    /**
     * This icon sets an explicit tint. It reads MaterialTheme.colorScheme.primary during
     * composition, so the color follows the active theme and ignores the surrounding content
     * color.
     */
    internal val manageAppointmentIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.CalendarMonth,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary
    ) }

    /**
     * rescheduleLabel and cancelAppointmentLabel build their row inline with a 5 dp gap instead of
     * using CitizenButtonLabel. Their spacing is therefore set here, not by that helper.
     */
    internal val rescheduleLabel: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.CalendarMonth,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_reschedule)
    ) }

    internal val cancelAppointmentLabel: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_cancel_appointment)
    ) }

    /**
     * Shows the same keep-appointment string as keepAfterCancelLabel. Because the two are separate
     * values, each dialog's button can change on its own.
     */
    internal val keepAfterRescheduleLabel: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_keep_appointment),
        icon = Icons.Default.CheckCircle
    ) }

    /**
     * The label and its help text are separate lambdas, so the label slot and the supporting-text
     * slot of the field each get their own content.
     */
    internal val cancellationReasonLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.document_cancellation_reason)) }

    internal val cancellationReasonHelp: @Composable () -> Unit = { Text(text = stringResource(R.string.document_cancellation_reason_help)) }

    /**
     * Same content as keepAfterRescheduleLabel but a separate instance, so editing one does not change
     * the other.
     */
    internal val keepAfterCancelLabel: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_keep_appointment),
        icon = Icons.Default.CheckCircle
    ) }

    /**
     * Like the labels at the top, this one takes its two strings from citizenUiText rather than
     * from the string resources.
     */
    internal val noSubdivisionLabel: @Composable () -> Unit = { Text(text = citizenUiText("No subdivision / purok", "Walang subdivision / purok")) }

    /**
     * This icon has a non-null contentDescription, so accessibility services announce it. The
     * description is a literal English string and is not localized. The primary tint is read from
     * the theme during composition.
     */
    internal val selectedServiceIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.CheckCircle,
        contentDescription = "Current selection",
        tint = MaterialTheme.colorScheme.primary
    ) }

    /**
     * Built like editLabel (ArrowBack, 5 dp gap, CitizenButtonText) but shows the back string
     * resource. Keep the two in step if one is restyled.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_back)
    ) }
}
