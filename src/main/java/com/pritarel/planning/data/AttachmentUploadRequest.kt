/*
 * Links a report id to a Base64-encoded file with its filename and MIME type.
 */
package com.pritarel.planning.data

data class AttachmentUploadRequest(
    val reportId: Int,
    val fileBase64: String,
    val filename: String,
    val mimeType: String,
)
