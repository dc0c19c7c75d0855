/*
 * Holds four nullable fields, token, expiresAt, userId and message, each defaulting to null so any
 * may be absent.
 */
package com.pritarel.planning.data

data class RegisterData(
    val token: String? = null,
    val expiresAt: String? = null,
    val userId: Int? = null,
    val message: String? = null,
)
