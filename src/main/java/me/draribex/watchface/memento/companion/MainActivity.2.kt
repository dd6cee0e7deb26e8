package me.draribex.watchface.memento.companion

import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Home screen with a watch face preview, four action buttons and an optional sheet showing
 * instructions. The callbacks default to no-ops, so callers wire only the actions they need.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PartialBottomSheet(
    onInstallClick: () -> Unit = {},
    onPrimaryClick: () -> Unit = {},
    onRateClick: () -> Unit = {},
    onOpenInBrowser: () -> Unit = {}
) {
    var showBottomSheet by remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open fully or stay hidden, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The preview takes 70% of the height, and the buttons share what is left.
        WatchfacePreview(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.7f)
        )

        Column(
            modifier = Modifier.padding(horizontal = 10.dp),
            horizontalAlignment = Alignment.Start,
        ) {

            Button(
                onClick = { onPrimaryClick() },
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
        // Unit as the key runs this once each time the sheet enters composition, so every reopen
        // expands it again.
        LaunchedEffect(Unit) {
            sheetState.expand()
        }
        // Dismissing clears the flag, which removes the sheet and its WebView. The next open
        // builds a new WebView and reloads the page.
        ModalBottomSheet(
            onDismissRequest = {
                showBottomSheet = false
            },
            modifier = Modifier.fillMaxHeight(0.9f),
            sheetState = sheetState
        ) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript must be on for the page to call AndroidBridge.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = WebViewClient()
                        webChromeClient = WebChromeClient()

                        // Keep the sheet from taking over gestures while the page is being touched
                        this.setOnTouchListener { v, event ->
                            when (event.actionMasked) {
                                // Asking the parent not to intercept on DOWN and MOVE keeps the
                                // sheet from dragging while the page scrolls. UP and CANCEL hand
                                // gestures back to it.
                                MotionEvent.ACTION_DOWN,
                                MotionEvent.ACTION_MOVE -> {
                                    v.parent?.requestDisallowInterceptTouchEvent(true)
                                }
                                MotionEvent.ACTION_UP,
                                MotionEvent.ACTION_CANCEL -> {
                                    v.parent?.requestDisallowInterceptTouchEvent(false)
                                }
                            }
                            // Returning false lets the WebView still handle every touch itself.
                            false
                        }

                        // Bridge methods are called off the main thread, so each one posts its
                        // callback with runOnUiThread. The cast throws if the WebView's context is
                        // not a ComponentActivity.
                        addJavascriptInterface(object {
                            @JavascriptInterface
                            fun installOnWatch() {
                                (this@apply.context as ComponentActivity).runOnUiThread {
                                    onInstallClick()
                                }
                            }

                            @JavascriptInterface
                            fun installOnMarket() {
                                (this@apply.context as ComponentActivity).runOnUiThread {
                                    // The page's market action is routed to the rate callback.
                                    onRateClick()
                                }
                            }

                            @JavascriptInterface
                            fun installOnWeb() {
                                (this@apply.context as ComponentActivity).runOnUiThread {
                                    onOpenInBrowser()
                                }
                            }
                        }, "AndroidBridge")


                        // The whole asset is read synchronously inside the factory. Only the
                        // English file is loaded, and a missing asset throws here.
                        val html = ctx.assets
                            .open("instruction_en.html")
                            .bufferedReader()
                            .use { it.readText() }

                        // This base URL makes relative links and resources in the page resolve
                        // against the app's assets.
                        loadDataWithBaseURL(
                            "file:///android_asset/",
                            html,
                            "text/html",
                            "UTF-8",
                            null
                        )
                        isVerticalScrollBarEnabled = true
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
