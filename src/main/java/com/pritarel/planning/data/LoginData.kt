/*
 * Login result holding the session token, an optional expiry and the user.
 */
package com.pritarel.planning.data

data class LoginData(
    val token: String,
    val expiresAt: String? = null,
    val user: UserInfo
)
