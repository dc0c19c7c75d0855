/*
 * Stores a new beneficiaries total only when every character is a digit; an empty string also
 * passes, so the field can be cleared.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState

private class BeneficiariesTotalChanged(
  private val beneficiariesTotal: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(newValue: String) {
    if (newValue.all { it.isDigit() }) beneficiariesTotal.value = newValue
  }
}
