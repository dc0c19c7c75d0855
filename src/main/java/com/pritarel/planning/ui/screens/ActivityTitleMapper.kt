package com.pritarel.planning.ui.screens

import com.pritarel.planning.data.WorkplanActivity

/** Title of a planned activity; no activity (unplanned) gets a fixed note. */
object ActivityTitleMapper : (WorkplanActivity?) -> String {
    /**
     * Only a null activity gets the note; an activity with an empty title returns an empty string.
     */
    override fun invoke(activity: WorkplanActivity?): String =
        activity?.title ?: "Unplanned activity - not in approved workplan"
}
