/*
 * Sets up the app's session and offline stores with the application context, then composes the
 * themed UI. While the activity is started, it syncs once on each start and keeps a
 * default-network callback that syncs again whenever a network becomes available. onStop
 * unregisters that callback and clears both fields, so the next onStart registers a fresh one.
 */
package com.pritarel.planning

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.pritarel.planning.data.OfflineStore
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.data.SyncManager
import com.pritarel.planning.ui.theme.IgacTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Held from onStart to onStop so that onStop can unregister the same callback instance; both
     * are null while stopped.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SessionManager.init(applicationContext)
        // Initializes the offline store.
        OfflineStore.init(applicationContext)
        setContent {
            IgacTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    IgacApp()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Best-effort sync on entering the app. It does not block the UI.
        lifecycleScope.launch {
            SyncManager.syncNow()
        }

        // Best-effort sync when connectivity comes back.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = cm
        // This guard stops a second callback from being registered if onStart runs again before
        // onStop has cleared the field.
        if (networkCallback == null) {
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The sync runs in lifecycleScope, so it is cancelled when the activity is
                    // destroyed.
                    lifecycleScope.launch {
                        SyncManager.syncNow()
                    }
                }
            }
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        }
    }

    override fun onStop() {
        // Unregister, so no callback is left behind.
        try {
            val cb = networkCallback
            if (cb != null) {
                connectivityManager?.unregisterNetworkCallback(cb)
            }
        } catch (_: Exception) {
            // best-effort
        } finally {
            // Clearing both fields in finally resets them even when unregistering throws.
            networkCallback = null
            connectivityManager = null
        }
        super.onStop()
    }
}
