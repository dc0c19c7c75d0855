package com.pritarel.planning.data

/** Where a saved report went: to the server, or into the offline queue. */
sealed class SyncResult {
    object SentToServer : SyncResult()

    data class Queued(val pendingId: Long) : SyncResult()
}
