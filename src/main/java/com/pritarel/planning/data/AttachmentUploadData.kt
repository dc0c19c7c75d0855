/*
 * Pairs an optional attachment id with an optional URL, both defaulting to null.
 */
package com.pritarel.planning.data

data class AttachmentUploadData(
    val attachmentId: Int? = null,
    val url: String? = null,
)
