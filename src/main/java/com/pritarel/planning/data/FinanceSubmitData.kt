/*
 * Carries a single optional financeId, which defaults to null when not given.
 */
package com.pritarel.planning.data

data class FinanceSubmitData(
    val financeId: Int? = null
)
