/*
 * Forwards each new activity-done text unchanged into the shared activity-done state.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState

private class ActivityDoneChanged(
  private val activityDone: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    activityDone.value = it
  }
}
