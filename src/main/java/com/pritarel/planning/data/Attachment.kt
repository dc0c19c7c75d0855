/*
 * Only the id is required; names, MIME type, size and URL default to null.
 */
package com.pritarel.planning.data

data class Attachment(
    val id: Int,
    val filename: String? = null,
    val originalName: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null,
    val url: String? = null,
)
