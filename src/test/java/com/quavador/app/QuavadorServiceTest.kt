package com.quavador.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host starts the background node service; its notification's Stop action ends it. */
@RunWith(RobolectricTestRunner::class)
class QuavadorServiceTest {
    @Test
    fun startCommandRunsTheNodeAndStopActionEndsIt() {
        val controller = Robolectric.buildService(QuavadorService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        val stop = notification.actions.single { it.title == "Остановить" }
        val multicast = service.multicastLock
        val wifi = service.wifiLock
        val wake = service.wakeLock
        val held = { listOf(multicast.isHeld, wifi.isHeld, wake.isHeld) }
        assertEquals(listOf(true, true, true), held())
        val deadline = System.currentTimeMillis() + 10_000
        while (!QuavadorNative.isNodeRunning() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(QuavadorNative.defaultDeviceModel(), JSONObject(QuavadorNative.getStateJson()).getString("device_name"))

        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(QuavadorNative.isNodeRunning())
        assertEquals(listOf(false, false, false), held())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
