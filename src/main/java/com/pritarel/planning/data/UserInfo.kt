/*
 * Groups a user's identity, admin flag and department memberships, which default to an empty list.
 */
package com.pritarel.planning.data

data class UserInfo(
    val id: Int,
    val fullName: String,
    val phone: String,
    val isAdmin: Boolean,
    val departments: List<UserDept> = emptyList(),
)
