/*
 * Totals for one month, where in, out and net may each be absent.
 */
package com.pritarel.planning.data

data class MonthlySummary(
    val month: Int,
    val totalIn: Double? = null,
    val totalOut: Double? = null,
    val net: Double? = null
)
