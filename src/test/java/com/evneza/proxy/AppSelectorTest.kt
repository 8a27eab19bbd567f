/*
 * Robolectric compose test of the app selector. It installs three fake launcher apps through the
 * shadow package manager, opens the selector, and checks that names are sorted regardless of case.
 * It then checks that only applied choices are kept, that a fresh activity reads them back, and
 * that they reach the VPN service in the start intent.
 */
package com.evneza.proxy

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppSelectorTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Registers a package together with a launcher activity under the same label, so the app
     * answers any query for ACTION_MAIN with CATEGORY_LAUNCHER.
     */
    private fun install(packageName: String, label: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        val activity = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(activity).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Top edge of the node with this text in root coordinates, used to compare rows by vertical
     * position.
     */
    private fun top(text: String) = rule.onNodeWithText(text).getBoundsInRoot().top

    @Test
    fun listsAppsByNameAndAppliedChoiceIsKeptAndSent() {
        install("org.zoo", "zoo")
        install("org.mail", "Mail")
        install("org.browser", "browser")
        val activity = rule.launch()
        rule.onNodeWithText("Apps (0)").performClick()
        // Expects case-insensitive order browser, Mail, zoo; a plain code-point sort would put
        // Mail first because uppercase letters sort before lowercase.
        assertTrue(top("browser") < top("Mail") && top("Mail") < top("zoo"))
        rule.onNodeWithText("Mail").performClick()
        rule.onNodeWithText("zoo").performClick()
        // The second click on zoo toggles it off again, so only Mail is left chosen when Apply is
        // pressed.
        rule.onNodeWithText("zoo").performClick()
        rule.onNodeWithText("Apply").performClick()
        assertEquals(listOf("org.mail"), activity.selectedPackages.toList())
        // A second activity built from scratch must see the same selection, so Apply is expected
        // to persist it.
        assertEquals(listOf("org.mail"), Robolectric.buildActivity(MainActivity::class.java).setup().get().selectedPackages.toList())
        rule.onNodeWithText("Apps (1)").performClick()
        rule.onNodeWithText("browser").performClick()
        // browser is toggled but Close is pressed instead of Apply, so the list sent to the
        // service below must still hold only org.mail.
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Alpha").performClick()
        rule.onNodeWithText("CONNECT").performClick()
        // Answers the pending VPN consent request with RESULT_OK so that the service start can
        // follow.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(listOf("org.mail"), start.getStringArrayListExtra("SPLIT_PACKAGES"))
    }
}
