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
internal object `ComposableSingletons$DocumentClearanceFlowKt` {
    /**
     * Every value here is built once, when the object is first used, and the same lambda is then
     * reused on every recomposition. Lookups such as stringResource and citizenUiText run only
     * when a lambda is composed, so they follow the current configuration rather than whatever was
     * set when the object was created.
     */
    internal val `lambda$146286416`: @Composable RowScope.() -> Unit = { Text(text = citizenUiText("Check again", "Suriin muli")) }

    internal val `lambda$-81151993`: @Composable RowScope.() -> Unit = { Text(text = citizenUiText("View My Requests", "Tingnan ang Mga Request Ko")) }

    internal val `lambda$-395262858`: @Composable RowScope.() -> Unit = { Text(text = citizenUiText("Try again", "Subukan muli")) }

    internal val `lambda$1592867282`: @Composable RowScope.() -> Unit = { Text(text = citizenUiText("Choose service", "Pumili ng serbisyo")) }

    /**
     * Decorative icon with a null contentDescription, so screen readers skip it. lambda$-959324036
     * draws the same icon as a separate instance.
     */
    internal val `lambda$-726877377`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Description,
        contentDescription = null
    ) }

    /**
     * RowScope lambdas fill button content rows. Icon, spacer and text are laid out left to right
     * in that order. Refresh buttons use a 6.dp gap, and the other icon-plus-text buttons use
     * 5.dp.
     */
    internal val `lambda$1714154272`: @Composable RowScope.() -> Unit = { Icon(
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
     * CitizenButtonLabel receives the text and icon together, unlike the
     * Icon/Spacer/CitizenButtonText rows, which set the gap themselves.
     */
    internal val `lambda$-2015167486`: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_continue_details),
        icon = Icons.AutoMirrored.Filled.ArrowForward
    ) }

    internal val `lambda$-959324036`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Description,
        contentDescription = null
    ) }

    internal val `lambda$237585815`: @Composable () -> Unit = { Text(text = stringResource(R.string.document_requesting_citizen)) }

    internal val `lambda$-1994671438`: @Composable () -> Unit = { Text(text = stringResource(R.string.document_subject_name)) }

    internal val `lambda$-1218524659`: @Composable () -> Unit = { Text(text = stringResource(R.string.document_subject_birth_date)) }

    /**
     * Literal date pattern shown as the birth-date hint. It is the same in every language because
     * it bypasses both stringResource and citizenUiText.
     */
    internal val `lambda$-1633572244`: @Composable () -> Unit = { Text(text = "YYYY-MM-DD") }

    internal val `lambda$860471785`: @Composable () -> Unit = { Text(text = stringResource(R.string.document_relationship)) }

    internal val `lambda$-1332666966`: @Composable () -> Unit = { Text(text = stringResource(R.string.document_authority_basis)) }

    internal val `lambda$2139461006`: @Composable () -> Unit = { Text(text = stringResource(R.string.document_address_line)) }

    internal val `lambda$-734715987`: @Composable () -> Unit = { Text(text = stringResource(R.string.document_address_example)) }

    internal val `lambda$2054651535`: @Composable () -> Unit = { Text(text = stringResource(R.string.document_purpose_detail)) }

    internal val `lambda$1969842064`: @Composable () -> Unit = { Text(text = stringResource(R.string.document_contact_number)) }

    internal val `lambda$-64200621`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.UploadFile,
        contentDescription = null
    ) }

    internal val `lambda$1087080707`: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.AddAPhoto,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_take_photo)
    ) }

    internal val `lambda$-527268308`: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.PhotoLibrary,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_choose_photo)
    ) }

    internal val `lambda$-31086709`: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.PictureAsPdf,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_choose_pdf)
    ) }

    internal val `lambda$-2082336920`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.CalendarMonth,
        contentDescription = null
    ) }

    internal val `lambda$498598813`: @Composable RowScope.() -> Unit = { Icon(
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
     * Same content as lambda$498598813 but a separate instance, so editing one does not change the
     * other.
     */
    internal val `lambda$889872501`: @Composable RowScope.() -> Unit = { Icon(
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
     * Plain literal, so this label reads the same whatever language is active. The trailing
     * asterisk is part of the displayed text.
     */
    internal val `lambda$-938023128`: @Composable () -> Unit = { Text(text = "Why you qualify for waiver review *") }

    internal val `lambda$-1197993760`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.CheckCircle,
        contentDescription = null
    ) }

    internal val `lambda$-960446148`: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_edit)
    ) }

    internal val `lambda$-1370674241`: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_submit),
        icon = Icons.Default.CheckCircle
    ) }

    internal val `lambda$-1884213981`: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_view_requests),
        icon = Icons.Default.Description
    ) }

    internal val `lambda$-1116821372`: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_start_another),
        icon = Icons.Default.Add
    ) }

    internal val `lambda$-1658835132`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Schedule,
        contentDescription = null
    ) }

    internal val `lambda$-1669896985`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.CalendarMonth,
        contentDescription = null
    ) }

    internal val `lambda$1814411207`: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_leave_waitlist),
        icon = Icons.Default.Close
    ) }

    internal val `lambda$-439979007`: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_book_pickup),
        icon = Icons.Default.CalendarMonth
    ) }

    /**
     * Same content as lambda$-439979007 but a separate instance, so editing one does not change
     * the other.
     */
    internal val `lambda$-1575923453`: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_book_pickup),
        icon = Icons.Default.CalendarMonth
    ) }

    internal val `lambda$-2139699597`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Schedule,
        contentDescription = null
    ) }

    internal val `lambda$-458099371`: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_accept_offer),
        icon = Icons.Default.CheckCircle
    ) }

    internal val `lambda$645303990`: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_decline_offer),
        icon = Icons.Default.Close
    ) }

    /**
     * Tinted with the theme's primary colour. Icons without a tint take the content colour of the
     * container that hosts them.
     */
    internal val `lambda$1831895970`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.CalendarMonth,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary
    ) }

    internal val `lambda$83878185`: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.CalendarMonth,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_reschedule)
    ) }

    internal val `lambda$1863870944`: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null
    )
    Spacer(
        modifier = Modifier.width(5.dp)
    )
    CitizenButtonText(
        value = stringResource(R.string.document_cancel_appointment)
    ) }

    internal val `lambda$-272962663`: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_keep_appointment),
        icon = Icons.Default.CheckCircle
    ) }

    internal val `lambda$-107161839`: @Composable () -> Unit = { Text(text = stringResource(R.string.document_cancellation_reason)) }

    internal val `lambda$836454622`: @Composable () -> Unit = { Text(text = stringResource(R.string.document_cancellation_reason_help)) }

    /**
     * Same content as lambda$-272962663 but a separate instance, so editing one does not change
     * the other.
     */
    internal val `lambda$890618522`: @Composable RowScope.() -> Unit = { CitizenButtonLabel(
        text = stringResource(R.string.document_keep_appointment),
        icon = Icons.Default.CheckCircle
    ) }

    internal val `lambda$1612061205`: @Composable () -> Unit = { Text(text = citizenUiText("No subdivision / purok", "Walang subdivision / purok")) }

    /**
     * This is the only icon here with a contentDescription, so accessibility services announce it.
     * The other icons pass null and are skipped.
     */
    internal val `lambda$-1613619608`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.CheckCircle,
        contentDescription = "Current selection",
        tint = MaterialTheme.colorScheme.primary
    ) }

    internal val `lambda$-1053404825`: @Composable RowScope.() -> Unit = { Icon(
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
