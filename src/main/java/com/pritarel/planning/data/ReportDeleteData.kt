/*
 * Wraps one nullable deleted flag that defaults to null, so a missing value stays distinct from
 * false.
 */
package com.pritarel.planning.data

data class ReportDeleteData(val deleted: Boolean? = null)
