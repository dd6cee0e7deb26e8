/*
 * Boots the app under Robolectric with native drawing and writes its first screen to a PNG. The
 * launch intent comes from the package manager, so whichever activity the manifest marks as
 * launcher is the one started. Drawing happens inside onActivity, on the main thread, after
 * pending work has run.
 */
package me.draribex.watchface.memento.companion

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, where Robolectric is its host: launches the manifest's launcher activity
 * as Android's launcher would and saves a picture of its screen to target/start.png.
 * Run it with `mvn test -Dtest=Start`; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<Activity>(launch).onActivity { activity ->
            shadowOf(Looper.getMainLooper()).idle()
            val view = activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            // PNG is lossless, so the quality value of 100 is ignored.
            File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
