/*
 * Checks that the screen shows the device's own data from the core, that the node and the
 * multicast lock follow the activity's lifecycle, and that the tabs show their empty states. Each
 * test gets its activity from the Compose rule and waits for the polled state rather than
 * expecting it at once.
 */
package com.quavador.app

import android.net.wifi.WifiManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, lifecycle and tabs. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to ten seconds, which leaves room for several one-second polls.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsOwnDeviceFromTheCore() {
        // The own address appears only after a poll has fetched the state from the core, so the
        // core's JSON is read after that.
        waitForText("127.0.0.1:8443")
        val core = JSONObject(QuavadorNative.getStateJson())
        assertEquals(QuavadorNative.defaultDeviceModel(), core.getString("device_name"))
        // The PIN must be exactly eight digits.
        assertTrue(core.getString("my_pin").matches(Regex("\\d{8}")))
        rule.onNodeWithText(core.getString("device_name")).assertExists()
        rule.onNodeWithText("PIN: ${core.getString("my_pin")}").assertExists()
        rule.onNodeWithText("Отпечаток: ${core.getString("my_fingerprint")}").assertExists()
    }

    /**
     * Reads the activity's private lock through reflection, so each check looks at one specific
     * lock object.
     */
    private fun multicastLockOf(activity: MainActivity) = MainActivity::class.java.getDeclaredField("multicastLock")
        .apply { isAccessible = true }.get(activity) as WifiManager.MulticastLock

    @Test
    fun stopKeepsTheNodeOnlyForThePickerAndConfigurationChanges() {
        rule.waitUntil(10_000) { QuavadorNative.isNodeRunning() }
        // The locks themselves, not the shadow's lock count: a collected lock's finalizer releases
        // again, and the shadow counts that too.
        val firstLock = multicastLockOf(rule.activity)
        assertTrue(firstLock.isHeld)
        val scenario = rule.activityRule.scenario
        // Recreation, as on a configuration change, must keep the node running while releasing the
        // old activity's lock; the new activity holds its own lock.
        scenario.recreate()
        assertTrue(QuavadorNative.isNodeRunning())
        assertFalse(firstLock.isHeld)
        val lock = multicastLockOf(rule.activity)

        // Simulates a file picker being open: stopping the activity then must leave the node
        // running.
        MainActivity.isPickingFiles = true
        scenario.moveToState(Lifecycle.State.CREATED)
        // Gives a stop that would run in the background time to take effect before the check.
        Thread.sleep(300)
        assertTrue(QuavadorNative.isNodeRunning())
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Resuming the activity clears the picker flag.
        assertFalse(MainActivity.isPickingFiles)

        // A plain stop, with no picker open, stops the node and releases the lock; resuming starts
        // the node again.
        scenario.moveToState(Lifecycle.State.CREATED)
        rule.waitUntil(5_000) { !QuavadorNative.isNodeRunning() }
        assertFalse(lock.isHeld)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(10_000) { QuavadorNative.isNodeRunning() }
        // Destroying the activity stops the node.
        scenario.moveToState(Lifecycle.State.DESTROYED)
        assertFalse(QuavadorNative.isNodeRunning())
    }

    @Test
    fun tabsShowPeersAndInboxWithCounts() {
        waitForText("127.0.0.1:8443")
        rule.onNodeWithText("Активные (0)").assertExists()
        rule.onNodeWithText("Нет активных устройств").assertExists()
        rule.onNodeWithText("Заверенные (0)").performScrollTo().performClick()
        rule.onNodeWithText("Нет заверенных устройств").assertExists()
        rule.onNodeWithText("Входящие (0)").performScrollTo().performClick()
        rule.onNodeWithText("Входящих нет").assertExists()
        // Checked by substring because the log line holds more than these words.
        rule.onNodeWithText("Узел запущен", substring = true).assertExists()
    }
}
