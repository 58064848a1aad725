package com.cysalin

import android.graphics.Bitmap
import android.graphics.Canvas
import com.cysalin.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): MainActivity under Robolectric against the servers' stand-in;
 * prints the first screen's texts and writes target/screenshot.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTestSupport() {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        launch()
        println("Servers' stand-in: ${server.url()}")
        texts().forEach { println("screen: $it") }
        val view = activity.window.decorView
        // createBitmap throws for a zero width or height, as before layout, hence at least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the file throws.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")
    }
}
