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
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Scaffold
import androidx.core.net.toUri
import androidx.core.text.HtmlCompat
import androidx.wear.remote.interactions.RemoteActivityHelper

import me.draribex.watchface.memento.companion.ui.theme.MementoCompanionTheme

class MainActivity : ComponentActivity() {

    /**
     * Store listing id used for rating and the browser fallback.
     */
    private val companionPackageName: String = "me.draribex.watchface.memento.companion"
    /**
     * Store listing id opened on the watch by installOnPairedDevice.
     */
    private val watchPackageName: String = "me.draribex.watchface.memento"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContent {
            MementoCompanionTheme {
                Scaffold { _ ->
                    PartialBottomSheet({ installOnPairedDevice() },
                        { openProfileEditor() },
                        { rateApp() },
                        { openPlayMarketInBrowser() })
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_install_on_watch -> {
                // Context.getMainExecutor exists only from API 28, which installOnPairedDevice
                // relies on, so older releases get a toast instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    installOnPairedDevice()
                } else {
                    showUnsupportedVersionToast()
                }
                // Returning true marks the item as handled, so the superclass is not called.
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

    fun openProfileEditor() {
        startActivity(Intent(this, ProfileActivity::class.java))
    }

    fun installOnPairedDevice() {
        val remoteActivityHelper =
            RemoteActivityHelper(applicationContext, applicationContext.mainExecutor)
        val intent: Intent = Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://play.google.com/store/apps/details?id=$watchPackageName"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // A null target node asks the helper to start the activity on all connected nodes.
        val resultFuture =
            remoteActivityHelper.startRemoteActivity(
                intent,
                /* targetNodeId= */ null
            )
        // The listener ignores the future's result, so the toast shows whether the remote start
        // succeeded or failed.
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
        // startActivity throws ActivityNotFoundException when no installed app handles the market
        // scheme.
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
     * Always opens the web listing, never trying the market scheme first.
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
        val message = HtmlCompat.fromHtml(
            getString(R.string.about_message),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()

        // The message view exists only after show(); LinkMovementMethod makes the links in the
        // HTML text clickable.
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod =
            LinkMovementMethod.getInstance()
    }

    private fun showUnsupportedVersionToast() {
        Toast.makeText(this, R.string.install_watch_not_supported, Toast.LENGTH_LONG).show()
    }
}
