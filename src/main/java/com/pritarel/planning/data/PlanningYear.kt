/*
 * Holds a planning year with nullable integer flags.
 */
package com.pritarel.planning.data

data class PlanningYear(
    val id: Int,
    val year: String,
    val label: String,
    val isCurrent: Int? = null,
    val workplanOpen: Int? = null,
    val reportingOpen: Int? = null,
) {
    /**
     * Only 1 gives true; null and every other value give false.
     */
    val isCurrentBool: Boolean get() = isCurrent == 1
}
