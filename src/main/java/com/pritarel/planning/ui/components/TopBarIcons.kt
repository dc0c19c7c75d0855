/*
 * Holds one reusable composable lambda that draws the filled back-arrow icon.
 */
package com.pritarel.planning.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared back-arrow icon content.
object TopBarIcons {
    internal val backArrow: @Composable (() -> Unit) =
        @Composable {
            // Accessibility services announce this icon as "Back", because it has no visible text
            // label.
            Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
        }
}
