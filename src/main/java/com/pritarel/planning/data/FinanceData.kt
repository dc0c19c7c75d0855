/*
 * Pairs finance records with monthly summaries; both lists default to empty.
 */
package com.pritarel.planning.data

data class FinanceData(
    val records: List<FinanceRecord> = emptyList(),
    val monthlySummary: List<MonthlySummary> = emptyList()
)
