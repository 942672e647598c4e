/*
 * Launches MainActivity under Robolectric with a licence, a Gemini and a market-data stub server
 * running, and hands their URLs to the app as system properties. It lets the app run for a while,
 * then saves a PNG of the window and prints every text in the Compose semantics tree. The rule
 * chain puts the servers outside the Compose rule, so they are up before the activity starts and
 * are closed only after it ends.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import com.example.stubs.GeminiStub
import com.example.stubs.LicenseServerStub
import com.example.stubs.MarketDataStub
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): MainActivity in Robolectric with the stand-ins up, a few ticks, then a
 * screenshot in target/start.png and the texts on screen. Left out of the default test run:
 * `mvn test -Dtest=StartRunner`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartRunner {
    /**
     * Each stub is added to closing as soon as it is built, and after() closes them in the order
     * they were built.
     */
    private val standIns = object : ExternalResource() {
        val closing = mutableListOf<AutoCloseable>()
        override fun before() {
            val licence = LicenseServerStub("1.0.0").also { closing += it }
            val gemini = GeminiStub().also { closing += it }
            val market = MarketDataStub(File("stubs/data/candles.csv"), File("stubs/data/news.tsv")).also { closing += it }
            System.setProperty("license.server.url", licence.url)
            System.setProperty("gemini.base.url", gemini.url)
            System.setProperty("market.data.url", market.url)
            System.setProperty("market.news.url", market.newsUrl)
        }
        override fun after() = closing.forEach { it.close() }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @Test
    fun start() {
        // Five rounds of 1.2 s on the main looper's virtual clock, 6 s in all, each followed by
        // 300 ms of real sleep so work on other threads, such as network replies, can land before
        // the next round.
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(1200, TimeUnit.MILLISECONDS)
            Thread.sleep(300)
        }
        compose.waitForIdle()
        val root = compose.activity.window.decorView.rootView
        // The qualifiers give a 411 x 891 dp screen at xhdpi, a factor of 2, so 822 x 1782 px;
        // NATIVE graphics mode makes draw() paint real pixels into the bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot -> ${out.absolutePath}")
        println("texts on screen:")
        // There can be more than one root, and each is walked depth-first, printing a node's Text
        // entries before those of its children.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { rootNode ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                node.children.forEach { walk(it) }
            }
            walk(rootNode)
        }
    }
}
