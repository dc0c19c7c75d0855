package com.pritarel.planning.data

// ── Report submission ─────────────────────────────────────────────────────────

data class ReportSubmitData(
    val reportId: Int? = null,
    val duplicate: Boolean? = null,
)
