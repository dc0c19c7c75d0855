/*
 * Turns a no-argument callback into a call to openDatePicker with the held context and
 * selected-date state.
 */
package com.pritarel.planning.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Calendar

private class OpenDatePicker(
  private val context: Context,
  private val selectedDate: MutableState<Calendar>,
) : () -> Unit {
  override fun invoke() {
    openDatePicker(context, selectedDate)
  }
}
