/*
 * Robolectric compose tests of the backup dialog. One exports the two seeded profiles to the
 * clipboard, deletes both, and imports the copied text back. The other pastes three kinds of bad
 * input and expects each to be refused with the same toast, leaving the profile list unchanged.
 */
package com.evneza.proxy

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun exportedProfilesImportBack() {
        val activity = rule.launch()
        rule.onNodeWithText("Backup").performClick()
        rule.onNodeWithText("Copy All Profiles (Export JSON)").performClick()
        val text = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals("127.0.0.1", JSONArray(text).getJSONObject(1).getString("host"))
        rule.onNodeWithText("Close").performClick()
        // Delete on the first card is clicked twice, which empties the list before the import.
        repeat(2) { rule.onAllNodesWithText("Delete")[0].performClick() }
        rule.onNodeWithText("Backup").performClick()
        rule.onNodeWithText("Paste JSON Here").performTextInput(text)
        rule.onNodeWithText("Import Profiles Now").performClick()
        rule.onNodeWithText("Alpha").assertExists()
        rule.onNodeWithText("HTTP  127.0.0.1:8080").assertExists()
        assertEquals(2, JSONArray(prefs().getString("profiles_json", null)).length())
    }

    @Test
    fun importOfTextThatIsNotAnArrayOfProfilesIsRefused() {
        val activity = rule.launch()
        rule.onNodeWithText("Backup").performClick()
        // Covers text that is not JSON, a JSON object instead of an array, and an array whose
        // element is not an object.
        for (text in listOf("not json", """{"name":"Proxy 1"}""", "[1]")) {
            rule.onNodeWithText("Paste JSON Here").performTextReplacement(text)
            rule.onNodeWithText("Import Profiles Now").performClick()
            assertEquals("Not a JSON array of profiles", ShadowToast.getTextOfLatestToast())
        }
        // The two seeded profiles must survive all three refused imports.
        assertEquals(2, activity.profiles.size)
    }
}
