/*
 * One finance entry for a month, where departmentId may be null and amountIn and amountOut default
 * to 0.0.
 */
package com.pritarel.planning.data

data class FinanceRecord(
    val id: Int,
    val departmentId: Int? = null,
    val month: Int,
    val category: String,
    val description: String? = null,
    val amountIn: Double = 0.0,
    val amountOut: Double = 0.0,
    val receiptRef: String? = null
)
