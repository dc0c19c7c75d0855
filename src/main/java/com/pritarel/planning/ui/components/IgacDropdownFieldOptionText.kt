package com.pritarel.planning.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Menu item text for a single dropdown option.
internal fun <T> igacDropdownFieldOptionText(optionLabel: (T) -> String, option: T): @Composable () -> Unit =
    @Composable { Text(optionLabel(option)) }
