package com.pritarel.planning.data

// ─── Request Bodies ───────────────────────────────────────
data class LoginRequest(
    val phone: String,
    val password: String,
    val deviceName: String = "Android App"
)
