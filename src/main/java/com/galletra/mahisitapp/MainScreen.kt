/*
 * Shows a web page full-screen in a WebView inside a pull-to-refresh layout, with an optional top
 * bar, and passes navigation, uploads and downloads to the caller's callbacks. The WebView is kept
 * in Compose state, so a back press first walks its history and calls onRequestFinish only when
 * there is none. Links are routed by scheme and by allowedDomains: matching http(s) hosts load in
 * place, and others open outside or load with onMainFramePageAllowed(false). Blob downloads run a
 * page script that sends base64 chunks to BlobDownloadBridge, and network URLs record the referer
 * and then call downloadListener.
 */
package com.galletra.mahisitapp

import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    appTitle: String,
    startUrl: String,
    themeColor: String,
    statusBarColor: String,
    showTitleBar: Boolean,
    followPageTitle: Boolean,
    enablePullToRefresh: Boolean,
    enableFileUpload: Boolean,
    enableFileDownload: Boolean,
    openExternalLinksInBrowser: Boolean,
    allowedDomains: Set<String>,
    onRequestFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    onRequestFinish: () -> Unit,
    updateDownloadReferer: (String?) -> Unit,
    openExternalLink: (String) -> Unit,
    onMainFramePageAllowed: (Boolean) -> Unit,
    downloadListener: (String, String, String, String, Long) -> Unit,
    requestBlobDownload: (WebView, String, String, String) -> Unit,
    downloadJavascriptBridge: Any,
    loginBridge: Any
) {
    // Stays null until the AndroidView factory runs, so an early back press goes straight to
    // onRequestFinish.
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }
    // Written by onReceivedTitle; because it is Compose state, a new page title recomposes the top
    // bar.
    var pageTitle by remember { mutableStateOf<String?>(null) }
    val barColor = parseColor(themeColor)
    // A blank status bar colour falls back to the theme colour, and parseColor turns any
    // unparsable value into white.
    val systemBarColor = parseColor(statusBarColor.ifBlank { themeColor })

    // Always enabled, so the system back gesture never closes the screen by itself while the
    // WebView still has history.
    BackHandler(enabled = true) {
        val webView = webViewInstance
        if (webView?.canGoBack() == true) {
            webView.goBack()
        } else {
            onRequestFinish()
        }
    }

    // The background is applied before the system-bar padding, so its colour fills the area behind
    // the bars; the zero contentWindowInsets stops Scaffold from padding those insets a second
    // time.
    Scaffold(
        modifier = Modifier.fillMaxSize().background(systemBarColor).windowInsetsPadding(WindowInsets.systemBars),
        contentWindowInsets = WindowInsets(0),
        topBar = {
            if (showTitleBar) {
                // The page title is used only when followPageTitle is set and the title is not
                // blank, otherwise appTitle; text is black on bars with luminance above 0.5 (a
                // white bar has 1.0) and white on darker ones.
                TopAppBar(
                    title = { Text(pageTitle?.takeIf { followPageTitle && it.isNotBlank() } ?: appTitle) },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = barColor,
                        titleContentColor = if (barColor.luminance() > 0.5f) Color.Black else Color.White
                    ),
                    windowInsets = WindowInsets(0)
                )
            }
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The factory builds the views once; update runs on later recompositions and only
            // reloads startUrl when the WebView has no URL yet.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    val refreshLayout = SwipeRefreshLayout(context)
                    val webView = WebView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        
                        // Enable cookies, including third-party cookies for this WebView
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.setAcceptCookie(true)
                        cookieManager.setAcceptThirdPartyCookies(this, true)
                        
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        }
                        
                        isVerticalScrollBarEnabled = true
                        isHorizontalScrollBarEnabled = true
                        overScrollMode = WebView.OVER_SCROLL_ALWAYS
                        
                        // Expose the JavaScript bridges to the page
                        addJavascriptInterface(loginBridge, "AndroidBridge")
                        // The page reaches these objects through these global names, and
                        // blobDownloadScript calls BlobDownloadBridge.onBlobDataChunk, so that
                        // name must stay in step with the script.
                        addJavascriptInterface(downloadJavascriptBridge, "BlobDownloadBridge")
                        
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                val uri = request.url
                                // A URL with no scheme gives null here, fails both checks and is
                                // handed to openExternalLink.
                                val scheme = uri.scheme?.lowercase()
                                if (scheme != "http" && scheme != "https") {
                                    // mailto:, tel:, intent: and the like go to the app that handles them
                                    if (scheme in webViewSchemes) return false
                                    openExternalLink(uri.toString())
                                    return true
                                }
                                if (isAllowedHost(uri.host, allowedDomains)) return false
                                if (openExternalLinksInBrowser) {
                                    openExternalLink(uri.toString())
                                    return true
                                }
                                if (request.isForMainFrame) onMainFramePageAllowed(false)
                                return false
                            }

                            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                                // Runs for every page start, including loads from loadUrl and
                                // reload, which do not pass through shouldOverrideUrlLoading, so
                                // the allowed flag is correct for those pages as well.
                                onMainFramePageAllowed(isAllowedHost(url?.let(Uri::parse)?.host, allowedDomains))
                            }

                            override fun onPageFinished(view: WebView, url: String?) {
                                // Stops the refresh spinner that a pull started, once the page has
                                // loaded.
                                refreshLayout.isRefreshing = false
                            }
                        }

                        webChromeClient = object : WebChromeClient() {
                            override fun onReceivedTitle(view: WebView, title: String?) {
                                pageTitle = title
                            }

                            // When uploads are disabled this returns false without calling
                            // onRequestFinish's sibling callback, so the WebView shows no chooser
                            // and the callback is never held.
                            override fun onShowFileChooser(
                                webView: WebView,
                                filePathCallback: ValueCallback<Array<Uri>>,
                                fileChooserParams: FileChooserParams
                            ): Boolean = enableFileUpload && onRequestFileChooser(filePathCallback, fileChooserParams)
                        }

                        // With downloads off no listener is registered, so tapping a download link
                        // starts nothing.
                        if (enableFileDownload) {
                            setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                                if (url.startsWith("blob:")) {
                                    // A blob URL can only be read inside the page that created it,
                                    // so the bytes are pulled out by a script run there.
                                    evaluateJavascript(blobDownloadScript(url, mimeType, contentDisposition), null)
                                } else if (URLUtil.isNetworkUrl(url)) {
                                    // this.url is the page showing when the download starts,
                                    // recorded as the referer before the download is handed off;
                                    // URLs that are neither blob nor network are dropped.
                                    updateDownloadReferer(this.url)
                                    downloadListener(url, userAgent, contentDisposition, mimeType, contentLength)
                                }
                            }
                        }
                        
                        // Stored before loadUrl so that back presses and the update block can see
                        // the WebView as soon as it exists.
                        webViewInstance = this
                        loadUrl(startUrl)
                    }
                    refreshLayout.apply {
                        // Even when pull-to-refresh is off the layout still wraps the WebView;
                        // only the gesture is disabled.
                        isEnabled = enablePullToRefresh
                        setOnRefreshListener { webView.reload() }
                        addView(webView)
                    }
                },
                update = {
                    val webView = webViewInstance ?: return@AndroidView
                    if (webView.url.isNullOrEmpty()) webView.loadUrl(startUrl)
                }
            )
        }
    }
}

/**
 * Matching ignores case and accepts an exact host or any subdomain: m.app.example matches
 * app.example, while badapp.example does not, because a dot is required before the domain. A null
 * host or an empty set always gives false.
 */
private fun isAllowedHost(host: String?, allowedDomains: Set<String>): Boolean {
    val h = host?.lowercase() ?: return false
    return allowedDomains.any { domain ->
        val d = domain.lowercase()
        h == d || h.endsWith(".$d")
    }
}

// Schemes that the WebView loads itself
private val webViewSchemes = setOf("about", "blob", "data", "file", "javascript")

/**
 * Android's parser accepts forms such as #RRGGBB and #AARRGGBB and throws on anything else,
 * including a blank string, and that exception becomes white here.
 */
private fun parseColor(color: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(color)) }.getOrDefault(Color.White)

// Reads a blob: URL in the page and hands it to BlobDownloadBridge in base64 chunks (512 Ki
// characters each, a multiple of 4, so that every chunk decodes on its own), the last one with isComplete true.
private fun blobDownloadScript(blobUrl: String, mimeType: String, contentDisposition: String): String = """
    (function() {
        var url = ${JSONObject.quote(blobUrl)}, size = 524288;
        fetch(url).then(function(response) { return response.blob(); }).then(function(blob) {
            var reader = new FileReader();
            reader.onloadend = function() {
                var data = reader.result.substring(reader.result.indexOf(',') + 1);
                var count = Math.max(1, Math.ceil(data.length / size));
                for (var i = 0; i < count; i++) {
                    BlobDownloadBridge.onBlobDataChunk(url, data.substr(i * size, size),
                        ${JSONObject.quote(mimeType)}, ${JSONObject.quote(contentDisposition)}, i == count - 1);
                }
            };
            reader.readAsDataURL(blob);
        });
    })();
""".trimIndent()
