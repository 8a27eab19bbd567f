/*
 * Robolectric compose tests of the profile dialog open it on an empty list or on a seeded card,
 * type into its labeled fields, and check activity.profiles or the saved JSON. They cover a typed
 * HTTP profile, quick-paste splitting, edit keeping the id, cancel discarding changes, the
 * host-required check, and the rotate-IP call. That call goes to a local HTTP server that answers
 * and to a port that refuses.
 */
package com.evneza.proxy

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileDialogTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Seeds an empty list, so the new profile is the only one saved.
     */
    private fun openNewProfileDialog() = rule.launch("[]").also { rule.onNodeWithText("+ Add Profile").performClick() }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    @Test
    fun addTypedHttpProfile() {
        openNewProfileDialog()
        type("Profile Name", "Mine")
        type("Server / Host", "proxy.test")
        type("Port", "3128")
        // Picks HTTP explicitly; the quick-paste test below expects SOCKS5 when the type is left
        // alone.
        rule.onNodeWithText("HTTP").performClick()
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("HTTP  proxy.test:3128").assertExists()
        val saved = JSONArray(prefs().getString("profiles_json", null)).getJSONObject(0)
        assertEquals(listOf("Mine", "HTTP", "proxy.test", "3128"), listOf("name", "type", "host", "port").map { saved.getString(it) })
    }

    @Test
    fun quickPasteFillsHostPortUserPass() {
        val activity = openNewProfileDialog()
        // Expects splitting only at the first three colons, so se:cret stays whole as the
        // password.
        type("Quick Paste (Auto-Fill)", "proxy.test:1080:bob:se:cret")
        rule.onNodeWithText("Save").performClick()
        val p = activity.profiles.single()
        assertEquals(listOf("proxy.test", "1080", "bob", "se:cret", "SOCKS5"), listOf(p.host, p.port, p.user, p.pass, p.type))
    }

    @Test
    fun editKeepsIdAndCancelChangesNothing() {
        val activity = rule.launch()
        rule.onAllNodesWithText("Edit")[0].performClick()
        rule.onNodeWithText("Profile Name").performTextReplacement("Gamma")
        rule.onNodeWithText("Save").performClick()
        // The edited profile keeps id a and its place, and no second entry is added.
        assertEquals(listOf("a", "Gamma"), activity.profiles[0].let { listOf(it.id, it.name) })
        assertEquals(2, activity.profiles.size)
        rule.onAllNodesWithText("Edit")[1].performClick()
        rule.onNodeWithText("Profile Name").performTextReplacement("Delta")
        // Cancel after typing Delta must leave Beta both on screen and in the saved JSON.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Beta").assertExists()
        assertTrue(prefs().getString("profiles_json", null)!!.contains("\"Beta\""))
    }

    @Test
    fun saveWithoutHostIsRefused() {
        val activity = openNewProfileDialog()
        type("Port", "1080")
        rule.onNodeWithText("Save").performClick()
        // A port alone is not enough: the dialog must show this error and add nothing.
        rule.onNodeWithText("Host and port are required").assertExists()
        assertEquals(0, activity.profiles.size)
    }

    @Test
    fun rotateIpShowsAnswerOrFailure() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers /rotate with status 200 and the body new ip; a length of 0 in
        // sendResponseHeaders means a chunked body of any length.
        server.createContext("/rotate") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("new ip".toByteArray()) } }
        server.start()
        // A port freed at once, so the second rotate request cannot connect.
        val closed = ServerSocket(0).use { it.localPort }
        try {
            rule.launch("""[{"id":"a","name":"A","host":"h","port":"1","rotateUrl":"http://127.0.0.1:${server.address.port}/rotate"},
                {"id":"b","name":"B","host":"h","port":"1","rotateUrl":"http://127.0.0.1:$closed/rotate"}]""")
            rule.onAllNodesWithText("Rotate IP")[0].performClick()
            rule.settle { ShadowToast.getTextOfLatestToast() == "Rotate IP: new ip" }
            rule.onAllNodesWithText("Rotate IP")[1].performClick()
            rule.settle { ShadowToast.getTextOfLatestToast()?.startsWith("Rotate IP failed") == true }
        } finally {
            // Stops the server even when a settle wait times out.
            server.stop(0)
        }
    }
}
