/*
 * Shows one department's finance records with In, Out and Balance totals, and lets admins or
 * departments with canReportBool add an entry. loadFinance fetches the records through
 * RetrofitClient and hands the results back through setter lambdas. It runs once when the screen
 * is first composed and again after each successful save. The form keeps every field as a string
 * in remembered state and checks the fields before it sends anything. While loading, or once an
 * error is set, the rest of the column is skipped.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pritarel.planning.data.FinanceSubmitRequest
import com.pritarel.planning.data.FinanceRecord
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.data.UserDept
import com.pritarel.planning.ui.components.ErrorBanner
import com.pritarel.planning.ui.components.IgacCard
import com.pritarel.planning.ui.components.IgacDropdownField
import com.pritarel.planning.ui.components.IgacTextField
import com.pritarel.planning.ui.components.IgacTopBar
import com.pritarel.planning.ui.components.LoadingOverlay
import com.pritarel.planning.ui.components.PrimaryButton
import com.pritarel.planning.ui.components.ScreenScaffoldPadding
import com.pritarel.planning.ui.components.SuccessBanner
import com.pritarel.planning.ui.theme.IgacError
import com.pritarel.planning.ui.theme.IgacNavy
import com.pritarel.planning.ui.theme.IgacSuccess

import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Indexed 0 to 11, while months are stored as 1 to 12, so lookups subtract one.
 */
private val MONTH_NAMES = listOf(
    "January","February","March","April","May","June",
    "July","August","September","October","November","December"
)

@Composable
fun FinanceScreen(
    department: UserDept,
    onBack: () -> Unit,
    onGoHome: () -> Unit
) {
    // Coroutines launched here are cancelled when the screen leaves composition, and that includes
    // a save that is still running.
    val scope    = rememberCoroutineScope()
    val isAdmin  = SessionManager.isAdmin()
    // Worked out again on each recomposition, and it gates both the toggle button and the form.
    val canAdd   = isAdmin || department.canReportBool

    var records    by remember { mutableStateOf<List<FinanceRecord>>(emptyList()) }
    // These totals are summed from the records by loadFinance and are not sent by the server.
    var totalIn    by remember { mutableStateOf(0.0) }
    var totalOut   by remember { mutableStateOf(0.0) }
    // Starts true so the first frame shows the overlay until the first load finishes.
    var loading    by remember { mutableStateOf(true) }
    var error      by remember { mutableStateOf<String?>(null) }

    // Add-entry form
    var showForm      by remember { mutableStateOf(false) }
    // Calendar.MONTH is zero-based, so one is added. In April it gives 3 and 4 is stored. The
    // value is set only when first remembered.
    var formMonth     by remember { mutableStateOf(Calendar.getInstance().get(Calendar.MONTH) + 1) }
    var formCategory  by remember { mutableStateOf("") }
    var formAmountIn  by remember { mutableStateOf("") }
    var formAmountOut by remember { mutableStateOf("") }
    var formRef       by remember { mutableStateOf("") }
    var formDesc      by remember { mutableStateOf("") }
    var submitting    by remember { mutableStateOf(false) }
    var submitSuccess by remember { mutableStateOf<String?>(null) }
    var submitError   by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once per entry into composition and does not run again if
    // department changes while the screen stays shown.
    LaunchedEffect(Unit) {
        loadFinance(department, { loading = it }, { records = it },
            { totalIn = it }, { totalOut = it }, { error = it })
    }

    Scaffold(topBar = { IgacTopBar("Finance - ${department.name}", onBack, onGoHome) }) { padding ->
        Column(
            modifier            = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(ScreenScaffoldPadding())
        ) {
            // Returning from the Column lambda means only the overlay is drawn until loading turns
            // false.
            if (loading) { LoadingOverlay(); return@Column }
            // Once error holds a message, the banner replaces the totals, the form and the list.
            error?.let { ErrorBanner(it); return@Column }

            // Summary bar
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                SummaryStat("In",      totalIn,          IgacSuccess)
                SummaryStat("Out",     totalOut,         IgacError)
                // Worked out at render time. For example, In 5000 and Out 1200 give "KES 3,800".
                SummaryStat("Balance", totalIn - totalOut, IgacNavy)
            }

            Spacer(Modifier.height(20.dp))

            if (canAdd) {
                // Hiding the form keeps the typed values, because the state is remembered outside
                // this block.
                TextButton(onClick = { showForm = !showForm }) {
                    Text(if (showForm) "Cancel" else "+ Add Entry")
                }
            }

            // canAdd is checked again, so the form stays hidden even if showForm is true.
            if (showForm && canAdd) {
                Spacer(Modifier.height(8.dp))
                Text("Month", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                // The options are the list indices 0 to 11, and onSelect adds 1 back. For
                // example, picking "March" (index 2) stores 3.
                IgacDropdownField(
                    label          = "Select month",
                    selected       = MONTH_NAMES[formMonth - 1],
                    options        = MONTH_NAMES.indices.toList(),
                    optionLabel    = { MONTH_NAMES[it] },
                    onSelect       = { formMonth = it + 1 }
                )
                Spacer(Modifier.height(12.dp))
                IgacTextField(formCategory,  { formCategory  = it }, "Category (e.g. Offering, Transport)")
                Spacer(Modifier.height(12.dp))
                IgacTextField(formAmountIn,  { formAmountIn  = it }, "Amount in - KES (leave 0 if none)", keyboardType = KeyboardType.Number)
                Spacer(Modifier.height(12.dp))
                IgacTextField(formAmountOut, { formAmountOut = it }, "Amount out - KES (leave 0 if none)", keyboardType = KeyboardType.Number)
                Spacer(Modifier.height(12.dp))
                IgacTextField(formRef,       { formRef       = it }, "Receipt reference (optional)")
                Spacer(Modifier.height(12.dp))
                IgacTextField(formDesc, { formDesc = it }, "Description (optional)", singleLine = false, maxLines = 2)
                Spacer(Modifier.height(12.dp))
                submitError?.let   { ErrorBanner(it);   Spacer(Modifier.height(10.dp)) }
                submitSuccess?.let { SuccessBanner(it); Spacer(Modifier.height(10.dp)) }
                PrimaryButton(
                    text      = "Save Entry",
                    onClick   = {
                        if (formCategory.isBlank() || (formAmountIn.isBlank() && formAmountOut.isBlank())) {
                            // The button's enabled rule blocks the same case, so this is a second
                            // guard inside the handler.
                            submitError = "Category and at least one amount are required."; return@PrimaryButton
                        }
                        if (hasAmountThatIsNoNumber(formAmountIn, formAmountOut)) {
                            // Catches values such as "1,200" or "12k". A blank amount passes,
                            // because it is sent as 0.
                            submitError = "Amounts must be numbers only, such as 1500 or 1500.50."; return@PrimaryButton
                        }
                        submitting = true; submitError = null; submitSuccess = null
                        scope.launch {
                            // Network and other exceptions thrown by submitFinance end in the
                            // catch below. Failures reported by the server come out of unwrap and
                            // go to onFailure with their message.
                            try {
                                val resp = RetrofitClient.api.submitFinance(body = FinanceSubmitRequest(
                                    departmentId     = department.departmentId,
                                    month            = formMonth,
                                    category         = formCategory,
                                    amountIn         = formAmountIn.toDoubleOrNull() ?: 0.0,
                                    amountOut        = formAmountOut.toDoubleOrNull() ?: 0.0,
                                    receiptRef       = formRef.ifBlank { null },
                                    description      = formDesc.ifBlank { null }
                                ))
                                // Turns the HTTP response into a result whose onSuccess and
                                // onFailure branches are handled below.
                                val result = RetrofitClient.unwrap(resp)
                                result.onSuccess {
                                    submitSuccess = "Entry added."
                                    // Clears the text fields but keeps formMonth, and the form
                                    // stays open for the next entry.
                                    formCategory = ""; formAmountIn = ""; formAmountOut = ""; formRef = ""; formDesc = ""
                                    // Reloads in the same coroutine. loading is not set to true
                                    // first, so the list stays visible. A reload failure goes to
                                    // the screen-level error, which hides the whole screen.
                                    loadFinance(department, { loading = it }, { records = it },
                                        { totalIn = it }, { totalOut = it }, { error = it })
                                }.onFailure { submitError = it.message }
                            } catch (e: Exception) {
                                // loadFinance catches its own exceptions, so this message comes
                                // from a failure in the submit call or in unwrap.
                                submitError = "Could not reach the server. Check your internet connection and try again."
                            } finally { submitting = false }
                        }
                    },
                    loading   = submitting,
                    enabled   = formCategory.isNotBlank() && (formAmountIn.isNotBlank() || formAmountOut.isNotBlank())
                )

            }

            Spacer(Modifier.height(20.dp))
            Text("Entries", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))

            // This shows both when the server returns no records and when the records list is
            // empty.
            if (records.isEmpty()) {
                Text("No finance entries yet.", color = Color.Gray)
            } else {
                // Records appear in the order the server returns them.
                records.forEach { record ->
                    IgacCard {
                        Column {
                            Text(record.category, fontWeight = FontWeight.SemiBold)
                            // The month number, for example "Month 3".
                            Text("Month ${record.month}", color = Color.Gray,
                                style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.height(4.dp))
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // An amount is shown only when it is above zero, so a zero side is
                                // left out. "%,.0f" rounds to whole shillings with the default
                                // locale's grouping, so 1234.7 becomes "1,235".
                                if (record.amountIn > 0) Text("In: KES ${"%,.0f".format(record.amountIn)}", color = Color(0xFF10B981))
                                if (record.amountOut > 0) Text("Out: KES ${"%,.0f".format(record.amountOut)}", color = Color(0xFFEF4444))
                            }
                            // The reference line appears only when receiptRef is neither null nor
                            // blank.
                            if (!record.receiptRef.isNullOrBlank()) {
                                Text("Ref: ${record.receiptRef}", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shows a grey label above an amount written as whole KES with thousands grouping, in the given
 * colour. A negative balance keeps its minus sign, so -300 shows as "KES -300".
 */
@Composable
private fun SummaryStat(label: String, value: Double, color: Color) {
    Column {
        Text(label, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
        Text("KES ${"%,.0f".format(value)}", color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Fetches the department's finance records and reports them through the setters. On success it
 * sets the records and sums amountIn and amountOut across them. On a failed result it passes the
 * failure message to setError, and on an exception it passes a fixed connection message. It only
 * ever sets loading to false and never clears an earlier error.
 */
internal suspend fun loadFinance(
    dept: UserDept,
    setLoading: (Boolean) -> Unit,
    setRecords: (List<FinanceRecord>) -> Unit,
    setIn: (Double) -> Unit,
    setOut: (Double) -> Unit,
    setError: (String?) -> Unit
) {
    try {
        val resp = RetrofitClient.unwrap(
            RetrofitClient.api.getFinance(departmentId = dept.departmentId)
        )
        // Called before the branches so that success and failure both hide the overlay. The catch
        // below does the same for exceptions.
        setLoading(false)
        resp.onSuccess {
            setRecords(it.records)
            // The totals cover every record returned. For example, amountIn values of 1000 and 500
            // give 1500.
            setIn(it.records.sumOf { r -> r.amountIn })
            setOut(it.records.sumOf { r -> r.amountOut })
        }.onFailure { setError(it.message) }
    } catch (e: Exception) { setLoading(false); setError("Could not reach the server. Check your internet connection and try again.") }
}

/** True when an amount is filled in but is no number, such as "1,200"; a blank amount means 0. */
internal fun hasAmountThatIsNoNumber(vararg amounts: String) =
    amounts.any { it.isNotBlank() && it.toDoubleOrNull() == null }
