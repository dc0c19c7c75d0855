package com.pritarel.planning.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class ReportDetailAttachFileAction(
    private val filePicker: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        // The wildcard type lets the picker offer files of every type.
        filePicker.launch("*/*")
    }
}
