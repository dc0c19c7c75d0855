/*
 * Checks, reads and uploads one picked file as an attachment to a report, then reloads that
 * report. upload() checks the MIME type against ALLOWED_ATTACHMENT_MIME_TYPES and reads the file
 * up to the limit from maxSizeFor. It then base64-encodes the bytes and posts them with the file's
 * display name. Results are reported only through the shared MutableStates: uploadError or
 * uploadSuccess for messages, uploading while the request is in flight, and loading, report and
 * errorMessage through loadReport. It must be called from a coroutine.
 */
package com.pritarel.planning.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.ActivityReport
import com.pritarel.planning.data.AttachmentUploadRequest
import com.pritarel.planning.data.RetrofitClient
import java.io.ByteArrayOutputStream

internal class ReportDetailFileUpload(
    private val context: Context,
    private val uri: Uri,
    private val reportId: Int,
    private val uploadError: MutableState<String?>,
    private val uploading: MutableState<Boolean>,
    private val uploadSuccess: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val report: MutableState<ActivityReport?>,
    private val errorMessage: MutableState<String?>
) {
    suspend fun upload() {
        try {
            val resolver = context.contentResolver
            val mimeType = resolver.getType(uri) ?: ""
            // The type is rejected before the stream is opened, so an unsupported file is never
            // read.
            if (mimeType !in ALLOWED_ATTACHMENT_MIME_TYPES) {
                uploadError.value =
                    "That file type isn't supported. Photos, short video clips, PDF, Word, Excel, and PowerPoint files are accepted."
                return
            }

            val maxBytes = maxSizeFor(mimeType)
            // Reading stops once the limit is passed, so a too-large file is never held whole; a
            // null stream means the provider could not open it.
            val bytes = resolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var read = 0
                // The size check runs before each read, so out can pass the limit by up to one
                // buffer. With a 10 MB limit, the loop stops once out holds just over 10 MB, and
                // the size check below rejects it. A file of exactly maxBytes reads once more,
                // gets -1, and passes.
                while (out.size() <= maxBytes && input.read(buffer).also { read = it } >= 0) out.write(buffer, 0, read)
                out.toByteArray()
            }
            if (bytes == null) {
                uploadError.value = "Could not read the selected file."
                return
            }

            if (bytes.size > maxBytes) {
                // Integer division rounds down. A limit of 15,728,640 bytes shows 15MB, and a
                // limit under 1 MiB would show 0MB.
                val maxMb = maxBytes / (1024 * 1024)
                uploadError.value = "That file is too large (max ${maxMb}MB for this type). Please choose a smaller one."
                return
            }

            // Uploading is set only after every local check passes, so each early return above
            // leaves it unchanged.
            uploading.value = true
            // NO_WRAP keeps the base64 text on one line, with no line breaks inside the request
            // body.
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // When no display name is found, "upload" is sent as the filename.
            val fileName = queryDisplayName(context, uri) ?: "upload"

            val response = RetrofitClient.api.uploadAttachment(
                body = AttachmentUploadRequest(
                    reportId = reportId,
                    fileBase64 = base64,
                    filename = fileName,
                    mimeType = mimeType
                )
            )
            // Uploading is cleared as soon as the response arrives, before success or failure is
            // handled.
            uploading.value = false

            RetrofitClient.unwrap(response)
                .onSuccess {
                    uploadSuccess.value = "Attached successfully."
                    // Reload the report so the new attachment is shown.
                    loadReport(
                        reportId = reportId,
                        loading = loading,
                        report = report,
                        errorMessage = errorMessage
                    )
                }
                .onFailure { error ->
                    uploadError.value = error.message ?: "Could not attach the file."
                }
        } catch (e: Exception) {
            // Any exception from resolving the type, reading the file or sending the request lands
            // here. It clears uploading and shows the connection message.
            uploading.value = false
            uploadError.value =
                "Could not reach the server. Check your internet connection and try again."
        }
    }
}
