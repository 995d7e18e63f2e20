/*
 * Shows a web page with a loading indicator. onCreate takes the title and address from intent data
 * written as "title|url", or falls back to the policy address string resource, then loads that
 * address into a WebView. The installed client shows the progress bar while a page loads and hides
 * it when loading finishes. It keeps in the WebView only navigations whose address contains the
 * loaded one. Back steps through the WebView history before leaving the activity.
 */
package net.garvovel.QuickSearch.prefs

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatDelegate

import net.garvovel.QuickSearch.R
import net.garvovel.QuickSearch.app.BaseAppCompatActivity
import net.garvovel.QuickSearch.app.QSApplication

class PrivacyPolicyActivity : BaseAppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    private var dataUri: Uri? = null
    /**
     * Assigned in onCreate after the client is installed but before loadUrl, so it is set before
     * any navigation check reads it.
     */
    private lateinit var url: String


    public override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dataUri = intent.data

        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR)

        // Set up the action bar with a back button
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            if (dataUri != null) {
                // The data URI holds "title|url"
                val title = dataUri!!.toString().split("|")[0]
                actionBar.title = title
            } else if (QSApplication.customLocale != null)
                actionBar.setTitle(R.string.privacy_policy)
        }

        setContentView(R.layout.privacy_policy_webview)
        webView = findViewById(R.id.webview)!!
        progressBar = findViewById(R.id.progress_bar_webview)!!

        // Setup webview and client
        webView.webViewClient = object : PolicyWebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = ProgressBar.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = ProgressBar.VISIBLE
            }

            // Links that are not part of the policy page are not loaded in the WebView
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true stops the WebView from loading the link. Because this is a
                // substring test, the loaded address followed by "#top", for example, still stays
                // inside the view.
                return !url.contains(this@PrivacyPolicyActivity.url)
            }

            // Called on API 24 and later in place of the string overload, and applies the same
            // substring rule against the activity's url.
            @RequiresApi(api = Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // true if the host application wants to leave the current WebView and handle the url itself, otherwise return false.
                return !request.url.toString().contains(url)
            }
        }


        if (dataUri == null)
            url = getString(R.string.privacy_policy_url)
        else
            url = dataUri!!.toString().split("|")[1]
        webView.loadUrl(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private open inner class PolicyWebViewClient : WebViewClient()
}
