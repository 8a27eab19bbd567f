/*
 * Menu handler with the same effect as SelectProfileAction: it stores profile's id as
 * selectedProfileId and under "selected_id" in prefs. It acts only while disconnected and not
 * authenticating.
 */
package com.evneza.proxy

import androidx.compose.runtime.State

class SelectProfileMenuAction(
    private val activity: MainActivity,
    private val profile: ProxyProfile,
    private val isConnected: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!isConnected.value && !activity.isAuthenticating()) {
            activity.selectedProfileId = profile.id
            activity.prefs.edit().putString("selected_id", profile.id).apply()
        }
    }
}
