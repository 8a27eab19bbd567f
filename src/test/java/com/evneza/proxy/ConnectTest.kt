/*
 * Robolectric compose tests follow the connect path. A CONNECT click asks for VPN consent, and the
 * consent result decides whether ProxyVpnService is started. The service is then driven by hand
 * through Robolectric, while the TProxyService stub records the config path and descriptor. The
 * tests cover start, disconnect by button and by notification action, refused consent, no
 * selection, and an establish() that yields null.
 */
package com.evneza.proxy

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import hev.sockstun.TProxyService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule
    val rule = createComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Clicks CONNECT, expects the activity to wait for consent, then answers the consent intent it
     * started with the given result code.
     */
    private fun connectAnswering(activity: MainActivity, resultCode: Int) {
        rule.onNodeWithText("CONNECT").performClick()
        assertTrue(activity.isAuthenticating())
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(consent, resultCode, null)
    }

    private fun tunnelConf() = File(app.filesDir, "tunnel.conf").readText()

    @Test
    fun connectWritesConfigStartsTunnelAndDisconnectStopsIt() {
        val activity = rule.launch()
        rule.onNodeWithText("Alpha").performClick()
        connectAnswering(activity, Activity.RESULT_OK)
        val start = shadowOf(app).nextStartedService
        assertEquals(1080, start.getIntExtra("PORT", 0))
        // Robolectric only records started services, so the captured start intent is handed to a
        // built service and onStartCommand is called by hand.
        val service = Robolectric.buildService(ProxyVpnService::class.java, start).create().startCommand(0, 1)
        // settle runs posted main-looper tasks until the stub holds a descriptor; fd stays -1
        // until TProxyStartService is called.
        rule.settle { TProxyService.fd >= 0 }
        assertEquals(File(app.filesDir, "tunnel.conf").absolutePath, TProxyService.configPath)
        assertTrue(tunnelConf().contains("socks5:\n  port: 1080\n  address: '127.0.0.1'\n  username: 'u'\n  password: 'p'"))
        assertEquals("Connected to: Alpha", shadowOf(shadowOf(service.get()).lastForegroundNotification).contentText)
        rule.onNodeWithText("Connected: Alpha").assertExists()
        // While connected, clicking another card must not change the selection, which stays on a.
        rule.onNodeWithText("Beta").performClick()
        assertEquals("a", activity.selectedProfileId)
        rule.onNodeWithText("DISCONNECT").performClick()
        // The stop request is expected as another service start with action DISCONNECT, which is
        // fed into the same service instance.
        val stop = shadowOf(app).nextStartedService
        assertEquals("DISCONNECT", stop.action)
        service.withIntent(stop).startCommand(0, 2)
        rule.onNodeWithText("Disconnected").assertExists()
        assertEquals(-1, TProxyService.fd)
    }

    @Test
    fun restartReloadsSelectedProfileAndNotificationDisconnects() {
        // Only the selected id is stored, and the service gets a null intent as after a restart,
        // so it must load Beta from preferences itself.
        prefs().edit().putString("selected_id", "b").commit()
        rule.launch()
        val service = Robolectric.buildService(ProxyVpnService::class.java, null).create().startCommand(0, 1)
        rule.settle { TProxyService.fd >= 0 }
        // Beta is HTTP on port 8080 with empty credentials, so the config has an http section and
        // no username line.
        assertTrue(tunnelConf().startsWith("tunnel:\n  mtu: 1500\n  ipv4: 10.0.0.2\nhttp:\n  port: 8080\n"))
        assertFalse(tunnelConf().contains("username"))
        rule.onNodeWithText("Connected: Beta").assertExists()
        // Fires the notification's first action, which is expected to queue a stop request to the
        // service.
        shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent.send()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        rule.onNodeWithText("Disconnected").assertExists()
    }

    @Test
    fun refusedConsentOrNoSelectionStartsNothing() {
        val activity = rule.launch()
        // No profile is selected right after launch, so CONNECT must only show a toast and start
        // no consent activity.
        rule.onNodeWithText("CONNECT").performClick()
        assertEquals("Select a profile first", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        rule.onNodeWithText("Beta").performClick()
        connectAnswering(activity, Activity.RESULT_CANCELED)
        assertFalse(activity.isAuthenticating())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun revokedPermissionStopsTheService() {
        prefs().edit().putString("profiles_json", TWO_PROFILES).putString("selected_id", "b").commit()
        // revoked makes establish() return null; it is a shared companion flag, so the finally
        // block clears it for later tests.
        ShadowVpnServiceBuilder.revoked = true
        val service = try {
            Robolectric.buildService(ProxyVpnService::class.java, null).create().startCommand(0, 1).get()
        } finally {
            ShadowVpnServiceBuilder.revoked = false
        }
        // Without a TUN descriptor the service is expected to leave the foreground and stop
        // itself.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
