package com.syvitra.oa.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import com.syvitra.oa.stub.Backend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import java.time.Duration

/**
 * The program's start here: Robolectric, the host, launches the app's launcher activity the way the
 * system would (from the manifest's MAIN/LAUNCHER entry) against the stand-in backend of stubs/, and
 * writes a picture of what it shows to app/target/start.png. Run by the README's start command; it is
 * not one of the tests that `mvn test` runs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartProgram {
    @Test
    fun start() {
        val backend = Backend()
        val site = backend.start()
        System.setProperty("oa.sites", site)
        try {
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            Settings(context).baseUrl = site
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: error("the manifest names no launcher activity")
            val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
            val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/start.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("started ${activityClass.simpleName} against $site; picture: ${out.absolutePath}")
        } finally {
            backend.stop()
            System.clearProperty("oa.sites")
        }
    }
}
