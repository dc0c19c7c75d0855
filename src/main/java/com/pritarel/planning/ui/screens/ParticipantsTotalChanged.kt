/*
 * Accepts a participants total only when all characters are digits, which includes the empty
 * string, and then clears any shown error message.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState

private class ParticipantsTotalChanged(
  private val participantsTotal: MutableState<String>,
  private val errorMessage: MutableState<String?>,
) : (String) -> Unit {
  override fun invoke(newValue: String) {
    if (newValue.all { it.isDigit() }) {
      participantsTotal.value = newValue
      errorMessage.value = null
    }
  }
}
