/*
 * Wraps a list of workplan activities, which is empty when none is given.
 */
package com.pritarel.planning.data

data class WorkplanActivitiesData(val activities: List<WorkplanActivity> = emptyList())
