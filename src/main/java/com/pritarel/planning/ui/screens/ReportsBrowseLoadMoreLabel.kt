/*
 * Shows the text of a load-more control: "Loading..." while loadingMore is true, "Load more"
 * otherwise, in navy.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pritarel.planning.ui.theme.IgacNavy

internal class ReportsBrowseLoadMoreLabel(private val loadingMore: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading loadingMore.value here makes Compose recompose the label when it changes.
        Text(if (loadingMore.value) "Loading..." else "Load more", color = IgacNavy)
    }
}
