/*
 * The start: plays the phone. Runs the app under Robolectric, its Android host here, with the
 * backend stand-in serving on this machine: XyzApp and MainActivity are created from the manifest
 * as Android does. It prints the texts on the screen and writes a PNG of it to
 * target/start-screen.png. Run it with `mvn -B test -Dtest=Start` (it is not part of the suite).
 */
package com.oblatro.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.oblatro.app.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    @Test fun run() {
        rule.waitForIdle()
        println("Backend stand-in at ${Backend.url}; demo account ${Backend.DEMO_EMAIL} / ${Backend.DEMO_PASSWORD}")
        println("== Screen ==")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        val png = File("target/start-screen.png")
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${png.absolutePath}")
    }
}
