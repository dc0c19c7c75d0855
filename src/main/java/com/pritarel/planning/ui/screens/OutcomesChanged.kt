/*
 * Writes each new outcomes text unchanged into the shared outcomes state.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState

private class OutcomesChanged(
  private val outcomes: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    outcomes.value = it
  }
}
