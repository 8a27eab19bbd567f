/*
 * Robolectric compose tests of the main screen. They check that the seeded profiles and header
 * buttons appear and that header links open the expected pages. They also check that delete and
 * copy are written to preferences, that ping reports a time or a failure against real local
 * sockets, and that a profile can be picked from its card or the profile menu.
 */
package com.evneza.proxy

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.ServerSocket
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun launchShowsSavedProfilesAndHeaderButtonsOpenPages() {
        val activity = rule.launch()
        for (text in listOf("Alpha", "HTTP  127.0.0.1:8080", "Disconnected", "Backup", "BUY PROXY", "Check Whoer", "+ Add Profile")) {
            rule.onNodeWithText(text).assertExists()
        }
        for ((button, page) in listOf("BUY PROXY" to "https://evneza.com", "Check Whoer" to "https://whoer.net")) {
            rule.onNodeWithText(button).performClick()
            assertEquals(page, shadowOf(activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun deleteAndCopyAreSaved() {
        rule.launch()
        // The first Delete belongs to Alpha, which leaves Beta as the only card, so the single
        // Copy node is Beta's.
        rule.onAllNodesWithText("Delete")[0].performClick()
        rule.onNodeWithText("Alpha").assertDoesNotExist()
        rule.onNodeWithText("Copy").performClick()
        rule.onNodeWithText("Beta (Copy)").assertExists()
        val saved = JSONArray(prefs().getString("profiles_json", null))
        assertEquals(2, saved.length())
        assertEquals("b", saved.getJSONObject(0).getString("id"))
        // The copy is stored after the original and must get a fresh id instead of reusing b.
        assertNotEquals("b", saved.getJSONObject(1).getString("id"))
    }

    @Test
    fun pingShowsTimeForOpenPortAndFailureForClosedOne() {
        // Binding port 0 picks a free port, and closing it at once leaves a port nothing listens
        // on, so the ping there fails.
        val closed = ServerSocket(0).use { it.localPort }
        ServerSocket(0).use { server ->
            val activity = rule.launch("""[{"id":"a","name":"Open","host":"127.0.0.1","port":"${server.localPort}"},
                {"id":"b","name":"Closed","host":"127.0.0.1","port":"$closed"}]""")
            rule.onAllNodesWithText("Ping")[0].performClick()
            rule.onAllNodesWithText("Ping")[1].performClick()
            // Waits until neither profile still shows the pending value "...".
            rule.settle { activity.profiles.none { it.pingResult == "..." } }
            assertTrue(activity.profiles[0].pingResult.matches(Regex("\\d+ ms")))
            rule.onNodeWithText("Ping: Failed").assertExists()
        }
    }

    @Test
    fun selectByCardAndByMenu() {
        rule.launch()
        rule.onNodeWithText("Alpha").performClick()
        assertEquals("a", prefs().getString("selected_id", null))
        rule.onNodeWithText("Profile: Alpha").performClick()
        // The open menu repeats the profile names, so the last Beta node is the menu entry, not
        // the card.
        rule.onAllNodesWithText("Beta").onLast().performClick()
        assertEquals("b", prefs().getString("selected_id", null))
        rule.onNodeWithText("Profile: Beta").assertExists()
    }
}
