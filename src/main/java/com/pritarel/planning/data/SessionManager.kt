/*
 * Keeps the signed-in user's token, profile fields, departments and the selected planning year in
 * a private SharedPreferences store, so they persist across app restarts. init must run first:
 * saveSession writes to prefs without checking and would throw if it has not, while every getter,
 * setViewYear and clear fall back to null, false, true, an empty list or doing nothing.
 */
package com.pritarel.planning.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Manages saved login session in SharedPreferences.
 */
object SessionManager {
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    private const val PREFS_NAME = "igac_session"

    fun init(context: Context) {
        // Taking the application context means the stored preferences do not keep an Activity
        // alive.
        prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun saveSession(loginData: LoginData) {
        prefs.edit {
            putString("token", loginData.token)
            putInt("user_id", loginData.user.id)
            putString("full_name", loginData.user.fullName)
            putString("phone", loginData.user.phone)
            putBoolean("is_admin", loginData.user.isAdmin)
            // SharedPreferences cannot hold lists, so the departments are kept as one JSON string
            // and parsed back in getDepartments.
            putString("departments_json", gson.toJson(loginData.user.departments))
        }
    }

    fun getToken(): String? = if (::prefs.isInitialized) prefs.getString("token", null) else null
    /**
     * The contains check separates a missing id from a stored one, so the -1 default is never
     * returned.
     */
    fun getUserId(): Int? = if (::prefs.isInitialized && prefs.contains("user_id")) prefs.getInt("user_id", -1) else null
    fun getFullName(): String? = if (::prefs.isInitialized) prefs.getString("full_name", null) else null
    fun getPhone(): String? = if (::prefs.isInitialized) prefs.getString("phone", null) else null
    fun isAdmin(): Boolean = if (::prefs.isInitialized) prefs.getBoolean("is_admin", false) else false

    fun getDepartments(): List<UserDept> {
        if (!::prefs.isInitialized) return emptyList()
        val json = prefs.getString("departments_json", null) ?: return emptyList()
        return try {
            // The parameterized type keeps UserDept as the element type, which a plain List class
            // would lose.
            val type: Type = TypeToken.getParameterized(List::class.java, UserDept::class.java).type
            // Malformed JSON falls to the catch and a JSON null returns null here, so both yield
            // an empty list.
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * A blank token, such as whitespace only, counts as logged out.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrBlank()

    /** Stores the planning year being viewed; null clears the selection. */
    fun setViewYear(year: PlanningYear?) {
        if (!::prefs.isInitialized) return
        prefs.edit {
            if (year == null) {
                remove("view_year_id")
                remove("view_year_label")
                remove("view_year_is_current")
            } else {
                putInt("view_year_id", year.id)
                putString("view_year_label", year.label)
                putBoolean("view_year_is_current", year.isCurrentBool)
            }
        }
    }

    fun getViewYearId(): Int? = if (::prefs.isInitialized && prefs.contains("view_year_id")) prefs.getInt("view_year_id", -1) else null
    fun getViewYearLabel(): String? = if (::prefs.isInitialized) prefs.getString("view_year_label", null) else null

    // Without a selected year, the current year is being viewed
    fun isViewingCurrentYear(): Boolean =
        if (::prefs.isInitialized && prefs.contains("view_year_id")) prefs.getBoolean("view_year_is_current", true) else true

    fun clear() {
        if (::prefs.isInitialized) {
            // Removes every key, the viewed year included.
            prefs.edit().clear().apply()
        }
    }
}
