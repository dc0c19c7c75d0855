/*
 * Holds a nullable reportId and a nullable list of strings named updated, both null by default.
 */
package com.pritarel.planning.data

data class ReportEditData(
    val reportId: Int? = null,
    val updated: List<String>? = null,
)
