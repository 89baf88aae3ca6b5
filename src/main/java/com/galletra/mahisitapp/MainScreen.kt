package com.galletra.mahisitapp

import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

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
    downloadListener: (String, String, String, String, Long) -> Unit,
    requestBlobDownload: (WebView, String, String, String?) -> Unit,
    downloadJavascriptBridge: Any,
    loginBridge: Any
) {
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }

    BackHandler(enabled = true) {
        val webView = webViewInstance
        if (webView?.canGoBack() == true) {
            webView.goBack()
        } else {
            onRequestFinish()
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize()
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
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
                        addJavascriptInterface(downloadJavascriptBridge, "BlobDownloadBridge")
                        
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                val uri = request.url
                                val scheme = uri.scheme?.lowercase()
                                if (scheme != "http" && scheme != "https") return false
                                if (isAllowedHost(uri.host, allowedDomains)) return false
                                if (openExternalLinksInBrowser) {
                                    openExternalLink(uri.toString())
                                    return true
                                }
                                return false
                            }
                        }
                        
                        webViewInstance = this
                        loadUrl(startUrl)
                    }
                },
                update = { webView ->
                    if (webView.url.isNullOrEmpty()) webView.loadUrl(startUrl)
                }
            )
        }
    }
}

private fun isAllowedHost(host: String?, allowedDomains: Set<String>): Boolean {
    val h = host?.lowercase() ?: return false
    return allowedDomains.any { domain ->
        val d = domain.lowercase()
        h == d || h.endsWith(".$d")
    }
}
