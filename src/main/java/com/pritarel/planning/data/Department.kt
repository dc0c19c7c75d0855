/*
 * Holds a department's identity; code, category and sortOrder are optional and default to null.
 */
package com.pritarel.planning.data

data class Department(
    val id: Int,
    val name: String,
    val code: String? = null,
    val category: String? = null,
    val sortOrder: Int? = null,
)
