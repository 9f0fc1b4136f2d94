/*
 * Loads one complaint photo as a bitmap in a coroutine tied to the photo's URL, and shows the
 * image once a bitmap arrives. Until then, and whenever no bitmap comes back, it shows the photo's
 * name instead, or a generic label when the name is blank.
 */
package com.telberel.mydasma

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** A complaint photo, fetched with the citizen's token; its name shows until it arrives, or if it can't. */
@Composable
internal fun ComplaintPhotoView(photo: ComplaintPhoto, requests: CitizenRequestsGateway) {
    // A change of URL starts a new load.
    val bitmap by produceState<android.graphics.Bitmap?>(null, photo.url) {
        // Without an access token no load is tried, and the value stays null.
        value = requests.accessToken?.let { ComplaintPhotoBitmapLoader(photo, it).load() }
    }
    val image = bitmap
    if (image != null) {
        Image(
            bitmap = image.asImageBitmap(),
            contentDescription = photo.originalName.ifBlank { citizenUiText("Complaint photo", "Larawan ng reklamo") },
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).padding(vertical = 4.dp)
        )
    } else {
        Text(photo.originalName.ifBlank { citizenUiText("Complaint photo", "Larawan ng reklamo") }, style = MaterialTheme.typography.bodySmall)
    }
}
