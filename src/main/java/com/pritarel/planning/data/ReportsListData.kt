package com.pritarel.planning.data

/** One page of reports and the number that match the filters in all. */
data class ReportsListData(
    val reports: List<ActivityReport> = emptyList(),
    val total: Int = 0,
)
