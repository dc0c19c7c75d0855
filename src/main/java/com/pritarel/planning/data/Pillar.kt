/*
 * Holds a pillar's id and name, with an optional code and sort order.
 */
package com.pritarel.planning.data

data class Pillar(
    val id: Int,
    val code: String? = null,
    val name: String,
    val sortOrder: Int? = null,
)
