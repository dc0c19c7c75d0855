/*
 * Holds an optional reportId and duplicate flag, both null by default.
 */
package com.pritarel.planning.data

data class ReportSubmitData(
    val reportId: Int? = null,
    val duplicate: Boolean? = null,
)
