/*
 * Turns the user's selected attachments into DocumentApplicationAttachment values for one service
 * definition.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PreparedAttachmentsAction(
    private val context: Context,
    private val activeService: DocumentServiceDefinition,
    private val attachments: MutableState<List<SelectedDocumentAttachment>>
) {
    /**
     * attachments.value is read when invoke runs, so selections made after construction are
     * included.
     */
    suspend operator fun invoke(): List<DocumentApplicationAttachment> = prepareApplicationAttachments(
        context,
        activeService,
        attachments.value
    )
}
