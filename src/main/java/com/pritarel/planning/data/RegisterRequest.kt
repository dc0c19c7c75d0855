/*
 * Bundles the registration fields, all required except deviceName, which defaults to "Android App"
 * when not given.
 */
package com.pritarel.planning.data

data class RegisterRequest(
    val fullName: String,
    val phone: String,
    val email: String,
    val password: String,
    val departmentId: Int,
    val position: String,
    val deviceName: String = "Android App",
)
