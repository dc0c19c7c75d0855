/*
 * A shared lambda that takes a string and does nothing.
 */
package com.pritarel.planning.ui.components

internal val IgacDropdownFieldNoOp = { _: String -> }
