package com.pritarel.planning.ui.components

import androidx.compose.runtime.MutableState

// Selects the option and closes the menu.
internal fun <T> igacDropdownFieldOptionClick(
    onSelect: (T) -> Unit,
    option: T,
    expandedState: MutableState<Boolean>,
): () -> Unit = {
                    onSelect(option)
                    expandedState.value = false
                }
