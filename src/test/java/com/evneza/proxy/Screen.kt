/*
 * Shared test helpers store the profile list in the app's shared preferences, build MainActivity
 * with Robolectric, and render the content it kept into the compose rule. Each test therefore
 * starts from the same two profiles unless it passes its own JSON.
 */
package com.evneza.proxy

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val TWO_PROFILES = """[{"id":"a","name":"Alpha","type":"SOCKS5","host":"127.0.0.1","port":"1080","user":"u","pass":"p"},
{"id":"b","name":"Beta","type":"HTTP","host":"127.0.0.1","port":"8080","user":"","pass":""}]"""

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("evneza_proxy_prefs", 0)

fun ComposeContentTestRule.launch(profilesJson: String = TWO_PROFILES): MainActivity {
    // commit() writes synchronously, so the list is stored before the activity is built.
    prefs().edit().putString("profiles_json", profilesJson).commit()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // content is the lambda kept by the setContent stub; the !! fails the test if setContent was
    // never called.
    setContent { activity.content!!() }
    return activity
}

// Runs the main looper's tasks until the condition holds; compose's own idling does not run them.
fun ComposeContentTestRule.settle(condition: () -> Boolean) =
    waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
