/*
 * Provides a string callback that ignores its argument entirely.
 */
package com.pritarel.planning.ui.screens

object NoOpStringReceiver : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
