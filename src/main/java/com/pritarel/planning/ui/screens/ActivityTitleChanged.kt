package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState

/** Writes the activity title and clears any error. */
class ActivityTitleChanged(
    private val activityTitle: MutableState<String>,
    private val errorMessage: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Each edit clears the error, so an outdated message does not stay shown.
        activityTitle.value = it
        errorMessage.value = null
    }
}
