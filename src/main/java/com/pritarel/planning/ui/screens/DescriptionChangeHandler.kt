/*
 * Holds a description state and writes each text it is invoked with into that state.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState

private class DescriptionChangeHandler(private val description: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        description.value = it
    }
}
