/*
 * Draws the contents of the attach button inside a row: a navy attach icon, a 6 dp gap, then navy
 * text that changes with the shared uploading flag.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pritarel.planning.ui.theme.IgacNavy

private class ReportDetailAttachLabel(
    private val uploading: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        // The icon has no content description, so accessibility services rely on the text beside
        // it.
        Icon(Icons.Filled.AttachFile, null, tint = IgacNavy)
        Spacer(Modifier.width(6.dp))
        // Reading uploading.value here subscribes this composable to the flag, so setting it true
        // or false recomposes the label between the two texts.
        Text(
            if (uploading.value) "Uploading..." else "Add a photo, video, or document",
            color = IgacNavy
        )
    }
}
