/*
 * Handles a tap that submits a finance entry. It clears old messages, refuses amounts that are not
 * numbers, marks the form as submitting and sends the request in a coroutine on the given scope.
 * The response is unwrapped into a Result. On success the inputs are emptied and loadFinance
 * receives setters for the loading flag, records, totals and error message. A failure or a thrown
 * exception puts a message into addError.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.FinanceRecord
import com.pritarel.planning.data.FinanceSubmitData
import com.pritarel.planning.data.FinanceSubmitRequest
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.UserDept
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SubmitEntryClick(private val scope: CoroutineScope, private val addError: MutableState<String?>, private val addSuccess: MutableState<String?>, private val submitting: MutableState<Boolean>, private val department: UserDept, private val selectedMonth: MutableState<Int>, private val category: MutableState<String>, private val description: MutableState<String>, private val amountIn: MutableState<String>, private val amountOut: MutableState<String>, private val receiptRef: MutableState<String>, private val loading: MutableState<Boolean>, private val records: MutableState<List<FinanceRecord>>, private val totalIn: MutableState<Double>, private val totalOut: MutableState<Double>, private val errorMessage: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Both messages are cleared first so a message from an earlier attempt does not stay
        // beside the new outcome.
        addError.value = null
        addSuccess.value = null
        // Returning here leaves submitting unchanged and sends no request.
        if (hasAmountThatIsNoNumber(amountIn.value, amountOut.value)) {
            addError.value = "Amounts must be numbers only, such as 1500 or 1500.50."; return
        }
        submitting.value = true
        // For example, "1500.50" in and "" out are sent as 1500.5 and 0.0.
        scope.launch {
            // Blank amounts are sent as 0.0 (text that is no number was refused above); blank
            // description and receipt become null.
            try {
                // The first parameter of submitFinance keeps its default value.
                val response = RetrofitClient.api.submitFinance(
                    body = FinanceSubmitRequest(
                        departmentId = department.departmentId,
                        month = selectedMonth.value,
                        category = category.value.trim(),
                        description = description.value.trim().ifBlank { null },
                        amountIn = amountIn.value.toDoubleOrNull() ?: 0.0,
                        amountOut = amountOut.value.toDoubleOrNull() ?: 0.0,
                        receiptRef = receiptRef.value.trim().ifBlank { null },
                    )
                )
                // This is reset before unwrapping so the busy flag clears on success and on
                // failure alike; the catch resets it when the call throws first.
                submitting.value = false
                val result: Result<FinanceSubmitData> = RetrofitClient.unwrap(response)
                result.onSuccess {
                    addSuccess.value = "Entry saved."
                    // Inputs are emptied only on success, so a failed attempt keeps them for a
                    // retry; selectedMonth is kept either way.
                    category.value = ""
                    amountIn.value = ""
                    amountOut.value = ""
                    receiptRef.value = ""
                    description.value = ""
                    loadFinance(department, { loading.value = it }, { records.value = it }, { totalIn.value = it }, { totalOut.value = it }, { errorMessage.value = it })
                }.onFailure {
                    // The fixed text is used when the error carries no message.
                    addError.value = it.message ?: "Could not save the entry."
                }
            } catch (e: Exception) {
                submitting.value = false
                addError.value = "Could not reach the server. Check your internet connection and try again."
            }
        }
    }
}
