/*
 * Wraps a result in a success flag, with optional data and error text.
 */
package com.pritarel.planning.data

data class ApiEnvelope<T>(val success: Boolean, val data: T? = null, val error: String? = null)
