/*
 * Finance entry body for one department and month; any amount left unset is sent as 0.0.
 */
package com.pritarel.planning.data

data class FinanceSubmitRequest(
    val departmentId: Int,
    val month: Int,
    val category: String,
    val description: String? = null,
    val amountIn: Double = 0.0,
    val amountOut: Double = 0.0,
    val receiptRef: String? = null
)
