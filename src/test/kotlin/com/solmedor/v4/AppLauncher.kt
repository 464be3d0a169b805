package com.solmedor.v4

import LicenceServerStub
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: hosts MainActivity under Robolectric (not matched by the plain test run). It starts the
 * licence stand-in, points the activation endpoint at it, keeps the main looper turning with the
 * clock following real time, then writes a screenshot.
 * Run: mvn -q test -Dtest=AppLauncher -Dlaunch.seconds=60
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class AppLauncher {
    @Test fun run() {
        // Runs for 10 seconds unless launch.seconds is set.
        val seconds = System.getProperty("launch.seconds", "10").toLong()
        val licence = LicenceServerStub.start(0)
        // Set before the activity is built, so anything read during setup already sees this
        // endpoint.
        System.setProperty("ztv.activation.endpoint", "http://127.0.0.1:${licence.address.port}/index.php")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("AppLauncher: MainActivity up for $seconds s (remote http://127.0.0.1:8080/, discovery UDP 5001, licence ${System.getProperty("ztv.activation.endpoint")})")
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + seconds * 1_000_000_000L
        var last = System.nanoTime()
        while (System.nanoTime() < end) {
            val now = System.nanoTime()
            // Advances Robolectric's paused clock by the real time elapsed since the last pass, so
            // posted delays and timers fire at about wall-clock pace.
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
            // Short sleep so the loop does not spin a core between passes.
            Thread.sleep(10)
        }
        val view = controller.get().window.decorView
        // With w960dp-h540dp at mdpi, 1dp is 1px, so the bitmap is 960x540 once the decor view is
        // laid out.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("target/launcher.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppLauncher: screenshot target/launcher.png")
        // The activity is torn down before the server stops, so nothing in it calls a closed
        // endpoint.
        controller.pause().stop().destroy()
        licence.stop(0)
    }
}
