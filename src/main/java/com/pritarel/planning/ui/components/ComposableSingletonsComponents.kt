package com.pritarel.planning.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared back-arrow icon content.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
object ComposableSingletonsComponentsKt {
    /**
     * Built once when the object initializes, so every caller shares this lambda instance.
     */
    internal val `lambda-1`: @Composable (() -> Unit) =
        @Composable {
            // Accessibility services read this label aloud.
            Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
        }
}
