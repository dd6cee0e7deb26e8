/*
 * Hosts the phone app's start screen: a watch face preview above four buttons, plus an options
 * menu that reaches the same actions and an About dialog. MainActivity owns every action that
 * leaves the screen. These are installing the watch face through a paired watch, opening the
 * profile editor, and opening the store listing in the store app or a browser. It passes them to
 * HomeScreen as lambdas, so the composable never touches the Activity directly. HomeScreen keeps
 * one piece of state, whether the instructions bottom sheet is open. That sheet renders a bundled
 * HTML page in a WebView whose script can call the same install and store actions through a
 * JavaScript bridge.
 */
package me.draribex.watchface.memento.companion

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import androidx.core.text.HtmlCompat
import androidx.wear.remote.interactions.RemoteActivityHelper

import me.draribex.watchface.memento.companion.ui.theme.MementoCompanionTheme

class MainActivity : ComponentActivity() {

    /**
     * Store listing id used for rating and the browser link; installing on the watch uses
     * watchPackageName instead, so the two must stay distinct.
     */
    private val companionPackageName: String = "me.draribex.watchface.memento.companion"
    private val watchPackageName: String = "me.draribex.watchface.memento"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContent {
            MementoCompanionTheme {
                // The four lambdas go positionally into HomeScreen's install, profile, rate and
                // browser slots, so their order must match its parameter list.
                Scaffold { _ ->
                    HomeScreen({ installOnPairedDevice() },
                        { openProfileEditor() },
                        { rateApp() },
                        { openPlayMarketInBrowser() })
                }
            }
        }
    }

    /**
     * Returning true is what makes the inflated menu appear.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Each handled item returns true to consume the click; any other id falls through to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_install_on_watch -> {
                installOnPairedDevice()
                true
            }
            R.id.action_edit_profile -> {
                openProfileEditor()
                true
            }
            R.id.action_about -> {
                showAboutDialog()
                true
            }
            R.id.action_rate_app -> {
                rateApp()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Starts the profile editor as a separate activity; nothing comes back to this screen from it.
     */
    fun openProfileEditor() {
        startActivity(Intent(this, ProfileActivity::class.java))
    }

    fun installOnPairedDevice() {
        // Context.getMainExecutor exists only from API 28, which this relies on, so older
        // releases get a toast instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            showUnsupportedVersionToast()
            return
        }
        // The helper and the completion listener both use the main executor, so the toast below
        // can be shown directly from the callback.
        val remoteActivityHelper =
            RemoteActivityHelper(applicationContext, applicationContext.mainExecutor)
        // This intent is not started on the phone: it is sent to the watch and points at the watch
        // package's store page, not at this app's.
        val intent: Intent = Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://play.google.com/store/apps/details?id=$watchPackageName"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // No node id is passed, so no particular watch is named; the returned future completes
        // with either success or failure.
        val resultFuture =
            remoteActivityHelper.startRemoteActivity(
                intent,
                /* targetNodeId= */ null
            )
        // The listener never reads the future's result, so the same prompt to check the watch
        // appears whether the request worked or failed.
        resultFuture.addListener(
            {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.toast_check_device),
                    Toast.LENGTH_LONG
                ).show()
            },
            applicationContext.mainExecutor
        )
    }

    fun rateApp() {
        // The market scheme opens the store app itself; when no installed app handles it,
        // startActivity throws ActivityNotFoundException and the https listing is tried.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    ("market://details?id=$companionPackageName").toUri()
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            // If the app cannot open Google Play app, open it in browser
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    ("https://play.google.com/store/apps/details?id=$companionPackageName").toUri()
                )
            )
        }
    }

    /**
     * Always uses the https listing, unlike rateApp, so the page opens in a browser even when a
     * store app is present.
     */
    fun openPlayMarketInBrowser() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                ("https://play.google.com/store/apps/details?id=$companionPackageName").toUri()
            )
        )
    }

    private fun showAboutDialog() {
        // The about text is an HTML string resource; legacy mode turns it into a styled Spanned
        // that keeps its links.
        val message = HtmlCompat.fromHtml(
            getString(R.string.about_message),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()

        // The message TextView exists only after show() has built the dialog, so the lookup must
        // come after it; LinkMovementMethod makes the HTML links tappable.
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod =
            LinkMovementMethod.getInstance()
    }

    private fun showUnsupportedVersionToast() {
        // Shown instead of the remote install on releases below API 28.
        Toast.makeText(this, R.string.install_watch_not_supported, Toast.LENGTH_LONG).show()
    }
}

/**
 * Every outward action arrives as a lambda whose default is empty, so calling it with no arguments
 * gives buttons that do nothing except open the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onInstallClick: () -> Unit = {},
    onProfileClick: () -> Unit = {},
    onRateClick: () -> Unit = {},
    onOpenInBrowser: () -> Unit = {}
) {
    // Decides whether the instructions sheet is in the composition at all; dismissing sets it back
    // to false, which removes the sheet and its WebView.
    var showBottomSheet by remember { mutableStateOf(false) }
    // skipPartiallyExpanded stops the sheet at no half-open height, so it is either fully expanded
    // or hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The preview takes 70% of the available height and the buttons share the rest.
        WatchfacePreview(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.7f)
        )

        Column(
            modifier = Modifier.padding(horizontal = 10.dp),
            horizontalAlignment = Alignment.Start,
        ) {

            // Opens the profile editor through onProfileClick.
            Button(
                onClick = { onProfileClick() },
                modifier = Modifier
                    .padding(bottom = 1.dp)
                    .fillMaxWidth(),
                content = {
                    Text(
                        text = stringResource(R.string.how_to),
                        maxLines = 1
                    )
                }
            )

            // Only flips local state; the sheet below appears on the next recomposition.
            Button(
                onClick = { showBottomSheet = true },
                modifier = Modifier
                    .padding(bottom = 1.dp)
                    .fillMaxWidth(),
                content = {
                    Text(
                        text = stringResource(R.string.learn),
                        maxLines = 1
                    )
                }
            )


            Button(
                onClick = onInstallClick,
                modifier = Modifier
                    .padding(bottom = 1.dp)
                    .fillMaxWidth(),
                content = {
                    Text(
                        text = stringResource(R.string.install),
                        maxLines = 1
                    )
                }
            )

            Button(
                onClick = onRateClick,
                modifier = Modifier
                    .padding(bottom = 1.dp)
                    .fillMaxWidth(),
                content = {
                    Text(
                        text = stringResource(R.string.rate),
                        maxLines = 1
                    )
                }
            )

        }

    }

    if (showBottomSheet) {
        // Keyed on Unit, so expand runs once each time the sheet enters composition rather than on
        // every recomposition; reopening after a dismiss runs it again.
        LaunchedEffect(Unit) {
            sheetState.expand()
        }
        ModalBottomSheet(
            onDismissRequest = {
                showBottomSheet = false
            },
            modifier = Modifier.fillMaxHeight(0.9f),
            sheetState = sheetState
        ) {
            // The factory runs each time the sheet is shown, so the HTML asset is read and loaded
            // again on every opening.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Script must be enabled for the page to call the AndroidBridge methods;
                        // DOM storage is switched on alongside it.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Setting a WebViewClient keeps link navigation inside this WebView
                        // instead of handing it to a browser.
                        webViewClient = WebViewClient()
                        webChromeClient = WebChromeClient()

                        // Keep the sheet from taking over gestures while the page is being touched
                        this.setOnTouchListener { v, event ->
                            when (event.actionMasked) {
                                MotionEvent.ACTION_DOWN,
                                MotionEvent.ACTION_MOVE -> {
                                    // Stops the sheet and other parents from intercepting the
                                    // drag, so the page scrolls instead of the sheet moving.
                                    v.parent?.requestDisallowInterceptTouchEvent(true)
                                }
                                MotionEvent.ACTION_UP,
                                MotionEvent.ACTION_CANCEL -> {
                                    // Gives interception back when the gesture ends, so a later
                                    // drag can still move or dismiss the sheet.
                                    v.parent?.requestDisallowInterceptTouchEvent(false)
                                }
                            }
                            // Returning false leaves the event unconsumed, so the WebView still
                            // scrolls and handles taps itself.
                            false
                        }

                        // Methods marked JavascriptInterface are callable from page script as
                        // AndroidBridge.name(). These calls arrive on a WebView background thread,
                        // so each one posts its callback to the UI thread.
                        addJavascriptInterface(object {
                            @JavascriptInterface
                            fun installOnWatch() {
                                (this@apply.context as ComponentActivity).runOnUiThread {
                                    // Same install path as the home screen button.
                                    onInstallClick()
                                }
                            }

                            @JavascriptInterface
                            fun installOnMarket() {
                                (this@apply.context as ComponentActivity).runOnUiThread {
                                    // Reuses the rate action, which opens the companion app's
                                    // store listing.
                                    onRateClick()
                                }
                            }

                            @JavascriptInterface
                            fun installOnWeb() {
                                (this@apply.context as ComponentActivity).runOnUiThread {
                                    // Opens the https store listing in a browser.
                                    onOpenInBrowser()
                                }
                            }
                        }, "AndroidBridge")


                        // The English instructions file is read whole into a string, then loaded
                        // as content rather than by URL.
                        val html = ctx.assets
                            .open("instruction_en.html")
                            .bufferedReader()
                            .use { it.readText() }

                        // With the asset folder as base URL, relative links, images and styles in
                        // the page resolve against bundled assets.
                        loadDataWithBaseURL(
                            "file:///android_asset/",
                            html,
                            "text/html",
                            "UTF-8",
                            null
                        )
                        isVerticalScrollBarEnabled = true
                        // Overscroll effects only appear when the page is taller than the view.
                        overScrollMode = WebView.OVER_SCROLL_IF_CONTENT_SCROLLS
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
            )
        }
    }
}

/**
 * The watch face preview at the top of the home screen.
 */
@Composable
fun WatchfacePreview(modifier: Modifier = Modifier) {
    // contentDescription is null, so accessibility services skip the image.
    Image(
        painter = painterResource(R.drawable.watchface_preview),
        contentDescription = null,
        modifier = modifier
    )
}
