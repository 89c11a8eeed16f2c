/*
 * Runs the real activity for a set time, then saves a picture of the window and a text dump of its
 * semantics tree for each of the three tabs. The text is also printed to standard output.
 */
package com.quavador.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric (its host here) with the stand-in core, keeps its main looper
 * running for launcher.seconds (default 20) and writes what the screen shows: target/screen.txt
 * (the text of each tab) and target/screen.png. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // For example, -Dlauncher.seconds=5 gives a deadline 5000 ms from now; a value that is not
        // a number makes toLong throw before anything runs.
        val end = System.currentTimeMillis() + System.getProperty("launcher.seconds", "20").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // Advances the Compose test clock together with real time, so the one-second poll loop
            // and the core's threads both make progress.
            rule.mainClock.advanceTimeBy(250)
            Thread.sleep(250)
        }
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's size, so it covers the whole window, and the view
        // draws itself into it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = listOf("Активные", "Заверенные", "Входящие").joinToString("\n\n") { tab ->
            rule.onNodeWithText(tab, substring = true).performClick()
            rule.waitForIdle()
            "== $tab ==\n" + rule.onRoot().printToString(Int.MAX_VALUE)
        }
        File("target/screen.txt").writeText(text)
        println(text)
    }
}
