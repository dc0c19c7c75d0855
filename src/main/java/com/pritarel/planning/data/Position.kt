/*
 * Holds a position's integer id and name, plus a nullable multiPerson value that defaults to null.
 */
package com.pritarel.planning.data

data class Position(val id: Int, val name: String, val multiPerson: Int? = null)
