/*
 * Phone and password login body, with the device name defaulting to "Android App".
 */
package com.pritarel.planning.data

data class LoginRequest(
    val phone: String,
    val password: String,
    val deviceName: String = "Android App"
)
