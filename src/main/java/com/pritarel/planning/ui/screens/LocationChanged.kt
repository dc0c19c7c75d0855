/*
 * Writes each new location text unchanged into the shared location state.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState

private class LocationChanged(
  private val location: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    location.value = it
  }
}
