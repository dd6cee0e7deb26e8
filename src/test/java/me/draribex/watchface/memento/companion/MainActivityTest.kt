/*
 * Drives MainActivity under Robolectric through its Compose buttons, its options menu, its about
 * dialog and the instructions page's script bridge, and checks that each route reaches the same
 * action. Buttons are found by their string resources and clicked through the compose rule. Menu
 * items are passed straight to onOptionsItemSelected from a freshly inflated RoboMenu. Started
 * activities are read from the shadow's queue, and each read pops one, so consecutive checks see
 * intents in launch order. Watch-install toasts arrive asynchronously, so awaitToast polls the
 * main looper instead of asserting at once.
 */
package me.draribex.watchface.memento.companion

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity
    private val companionPage = "https://play.google.com/store/apps/details?id=me.draribex.watchface.memento.companion"
    private val marketPage = "market://details?id=me.draribex.watchface.memento.companion"

    /**
     * Looks the node up by its localized label, so the lookup fails if two nodes share that text.
     */
    private fun click(text: Int) = compose.onNodeWithText(activity.getString(text)).performClick()

    /**
     * Each call inflates a new menu through the activity's own onCreateOptionsMenu, so the items
     * match what the activity builds.
     */
    private fun menu() = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }

    private fun selectMenuItem(id: Int) = activity.onOptionsItemSelected(menu().findItem(id))

    /**
     * Pops the next started intent; if nothing was started, reading data off the null result
     * throws.
     */
    private fun nextStartedUri() = shadowOf(activity).nextStartedActivity.data.toString()

    /** The install job's toast comes from a future that Play services completes on its own threads. */
    private fun awaitToast(): String? {
        // Up to 200 rounds of 10 ms, about two seconds, then null, so the assertion fails instead
        // of hanging.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    /**
     * Depth-first: returns the view itself if it is a WebView, otherwise the first match among its
     * children in order.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    @Test
    fun startShowsTheFourButtonsAndTheMenu() {
        listOf(R.string.how_to, R.string.learn, R.string.install, R.string.rate).forEach {
            compose.onNodeWithText(activity.getString(it)).assertIsDisplayed()
        }
        assertTrue(activity.actionBar!!.isShowing)
        val menu = menu()
        // The order of the menu items is checked, not only which items are present.
        assertEquals(
            listOf(R.id.action_install_on_watch, R.id.action_edit_profile, R.id.action_about, R.id.action_rate_app),
            (0 until menu.size()).map { menu.getItem(it).itemId }
        )
    }

    @Test
    fun profileButtonAndMenuItemOpenTheProfileEditor() {
        click(R.string.how_to)
        assertEquals(ProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The button's intent was already popped above, so this check sees the one the menu item
        // started.
        selectMenuItem(R.id.action_edit_profile)
        assertEquals(ProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun installOnTheWatchShowsTheCheckDeviceToastWithoutAWatchAndTheUnsupportedToastBelowApi28() {
        click(R.string.install)
        assertEquals(activity.getString(R.string.toast_check_device), awaitToast())
        // Cleared so the next awaitToast cannot return the previous toast's text.
        ShadowToast.reset()
        selectMenuItem(R.id.action_install_on_watch)
        assertEquals(activity.getString(R.string.toast_check_device), awaitToast())
        ShadowToast.reset()
        // Lowers SDK_INT to API 27 so the install path takes its below-28 branch.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        try {
            click(R.string.install)
            assertEquals(activity.getString(R.string.install_watch_not_supported), awaitToast())
        } finally {
            // Restored in finally, so a failed assertion does not leave the lowered level for the
            // rest of the class.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun rateOpensTheMarketPageAndFallsBackToTheWebPage() {
        click(R.string.rate)
        assertEquals(marketPage, nextStartedUri())

        // Only a browser is installed: market:// throws ActivityNotFoundException as on a phone.
        val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // Until this call, Robolectric records any started intent without resolving it, which is
        // why the first click got the market URI through.
        shadowOf(activity.application).checkActivities(true)
        selectMenuItem(R.id.action_rate_app)
        assertEquals(companionPage, nextStartedUri())
    }

    @Test
    fun aboutShowsTheDialogWithAClickableLink() {
        selectMenuItem(R.id.action_about)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.about_title), shadowOf(dialog).title)
        val message = dialog.findViewById<TextView>(android.R.id.message)!!
        assertTrue(message.movementMethod is LinkMovementMethod)
        // The message needs both a URLSpan in its text and LinkMovementMethod for the link to
        // respond to taps.
        assertTrue((message.text as Spanned).getSpans(0, message.text.length, URLSpan::class.java).isNotEmpty())
    }

    @Test
    fun learnOpensTheInstructionsWhoseBridgeReachesEachAction() {
        click(R.string.learn)
        compose.waitForIdle()
        // Searches every window's root view, so the WebView is found whether it sits in the
        // activity or in another window such as a dialog.
        val webView = WindowManagerGlobal.getInstance().windowViews.firstNotNullOf { it.findWebView() }
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        // The asset base URL lets the page's relative references load from the app's assets.
        assertEquals("file:///android_asset/", page.baseUrl)
        listOf("installOnWatch", "installOnMarket", "installOnWeb").forEach {
            assertTrue(page.data.contains("window.AndroidBridge.$it()"))
        }

        // A WebView calls its bridge on a thread of its own.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge")
        fun call(method: String) {
            // Reflection is needed because the shadow hands the bridge back as a plain object.
            // Joining the thread and then idling the main looper runs whatever the bridge posted
            // back to the UI thread.
            Thread { bridge.javaClass.getMethod(method).invoke(bridge) }.apply { start() }.join()
            shadowOf(Looper.getMainLooper()).idle()
        }
        call("installOnWatch")
        assertEquals(activity.getString(R.string.toast_check_device), awaitToast())
        call("installOnMarket")
        assertEquals(marketPage, nextStartedUri())
        call("installOnWeb")
        assertEquals(companionPage, nextStartedUri())
    }
}
