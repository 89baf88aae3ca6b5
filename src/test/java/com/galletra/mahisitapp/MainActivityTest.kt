/*
 * Robolectric tests that drive MainActivity through the WebView's shadow: each test calls
 * launch(), then invokes the WebViewClient, WebChromeClient, download listener or JavaScript
 * bridges directly and checks the started intents, toasts, DownloadManager requests or Compose
 * texts that follow. Permission prompts show up as started activities for result, which
 * answerPermissionRequest reads and replies to. Work queued on the main looper runs only when
 * idle() advances it. Tests that send the push token run while a ShopServer is open, which keeps
 * every token it receives by shop id, and they poll with waitFor until its reply shows up as a
 * toast.
 */
package com.galletra.mahisitapp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import example.shop.ShopServer
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Replaced on every launch(), so a second launch in one test works on the new activity.
     */
    private lateinit var activity: MainActivity
    /**
     * Searched again on each access, depth-first from the decor view, so it always follows the
     * current activity; the !! fails the test if the layout holds no WebView.
     */
    private val webView get() = find(activity.window.decorView, WebView::class.java)!!

    private fun launch() {
        // setup() runs create, start and resume before the activity is returned.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Startup asks for the notification permission, and that pending request would otherwise
        // be read as the next started activity by later checks.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        // Clears the startup activities so that later assertions see only what the test itself
        // caused.
        shadowOf(activity).clearNextStartedActivities()
    }

    /**
     * Advances the paused main looper by 100 ms, running tasks posted by the activity, including
     * delayed ones within that window.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Polls for work finished off the main thread, such as network calls: up to 200 rounds of
     * idle() plus a 25 ms sleep, about 5 s of sleeping, before failing.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    @Test
    fun startLoadsTheWebsiteWithBothBridges() {
        launch()
        assertEquals(WebToAppConfig.websiteUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
        assertNotNull(shadowOf(webView).getJavascriptInterface("BlobDownloadBridge"))
        // lastRequestedPermission keeps only the latest request, which launch() has already
        // answered as denied.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun titleBarShowsAppTitleThenThePageTitle() {
        launch()
        assertTrue(WebToAppConfig.appTitle in screenTexts())
        val chromeClient = shadowOf(webView).webChromeClient
        chromeClient.onReceivedTitle(webView, "Orders")
        idle()
        assertTrue("Orders" in screenTexts())
        // A blank title counts as no title, so the bar falls back to the app title.
        chromeClient.onReceivedTitle(webView, " ")
        idle()
        assertTrue(WebToAppConfig.appTitle in screenTexts())
    }

    @Test
    fun linksToAllowedDomainsStayOthersOpenInTheBrowser() {
        launch()
        val client = shadowOf(webView).webViewClient
        // A subdomain and a blob: URL of the allowed domain both load inside the WebView, which
        // shouldOverrideUrlLoading signals by returning false.
        for (url in listOf("https://app.example/orders", "http://shop.app.example/", "blob:https://app.example/1")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        // The mailto address contains the allowed domain but has no host, so it still leaves the
        // app; each URL is handed on unchanged as an ACTION_VIEW intent.
        for (url in listOf("https://notapp.example/x", "mailto:a@app.example")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(intent.action, intent.dataString))
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")))
        assertEquals("com.example.scanner", shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        launch()
        // Two history entries let the first back press go back in the WebView; after that the
        // shadow has no earlier entry, so the second press finishes the activity.
        listOf(WebToAppConfig.websiteUrl, "https://app.example/orders").forEach(shadowOf(webView)::pushEntryToHistory)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pullingDownReloadsUntilThePageFinishes() {
        launch()
        val layout = webView.parent as SwipeRefreshLayout
        val x = layout.width / 2f
        val time = SystemClock.uptimeMillis()
        // One gesture: all events share the same down and event time, and dragging from y 10 to
        // 900 is far enough to trigger a refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 400f,
            MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        assertTrue(layout.isRefreshing)
        // Robolectric draws no frames, so the spinner's animation is ended by hand, which starts the refresh.
        val spinnerEnd = SwipeRefreshLayout::class.java.getDeclaredField("mRefreshListener").apply { isAccessible = true }
        (spinnerEnd.get(layout) as Animation.AnimationListener).onAnimationEnd(null)
        // The refresh listener reloads the WebView exactly once.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // Finishing the page is what clears the spinner.
        shadowOf(webView).webViewClient.onPageFinished(webView, WebToAppConfig.websiteUrl)
        assertFalse(layout.isRefreshing)
    }

    @Test
    fun fileInputOpensTheChooserAndGetsThePickedFiles() {
        launch()
        val chromeClient = shadowOf(webView).webChromeClient
        var picked: Array<Uri>? = null
        // Returning true tells the WebView that the app handles the chooser and will call the
        // callback.
        assertTrue(chromeClient.onShowFileChooser(webView, { picked = it }, chooserParams("image/*", true)))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val document = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(document.action, document.type))
        assertTrue(document.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val initial = chooser.getParcelableArrayListExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!
        // For image types the chooser also offers a gallery pick and then a camera capture, in
        // that order.
        assertEquals(listOf(Intent.ACTION_PICK, MediaStore.ACTION_IMAGE_CAPTURE), initial.map { it.action })

        val first = Uri.parse("content://files/1")
        val second = Uri.parse("content://files/2")
        // A ClipData with two items stands for a multi-select result; both URIs must come back in
        // order.
        val clip = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        idle()
        assertArrayEquals(arrayOf(first, second), picked)

        chromeClient.onShowFileChooser(webView, { picked = it }, chooserParams("image/png", false))
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        // The camera intent is the last initial intent; its EXTRA_OUTPUT is the file that the
        // photo is written to.
        val photo = camera.getParcelableArrayListExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!
            .last().getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.galletra.mahisitapp.fileprovider", photo.authority)
        // A camera result carries no data, so the callback receives the EXTRA_OUTPUT URI prepared
        // beforehand.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), picked)
    }

    @Test
    fun cancelledOrNonImageChooserGivesNoCameraAndNull() {
        launch()
        // Starts as an empty array, so the assertNull below proves that the callback was called
        // with null rather than never called.
        var picked: Array<Uri>? = emptyArray()
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked = it }, chooserParams("application/pdf", false))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // A non-image type gets no gallery or camera options.
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun pageDownloadGoesToDownloadManagerAndReportsCompletion() {
        launch()
        startDownload()
        // Index 0 is the first request enqueued since launch.
        val request = shadowOf(shadowOf(downloadManager()).getRequest(0))
        assertEquals(Uri.parse(DOWNLOAD_URL), request.uri)
        // The file name comes from the Content-Disposition header, not from the URL.
        assertEquals("report.pdf", request.destination.lastPathSegment)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals(mapOf("User-Agent" to "TestAgent", "Referer" to WebToAppConfig.websiteUrl), headers)
        assertEquals("Downloading report.pdf...", ShadowToast.getTextOfLatestToast())

        // The download ID 0 matches the request enqueued above; only a matching completion
        // produces the toast with the file name.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(activity.packageName)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        assertEquals("Download complete: report.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun belowAndroid10DownloadWaitsForTheStoragePermission() {
        launch()
        // Makes the activity act as on Android 9; the finally block restores the SDK level that
        // the other tests expect.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            // A finished blob download also asks for storage on this level; denying it here leaves
            // the first of the following requests as the next started activity.
            blobBridge().onBlobDataChunk("blob:https://app.example/1", "aGk=", "text/plain", "", true)
            idle()
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), answerPermissionRequest(PackageManager.PERMISSION_DENIED))
            // The first round is denied, so nothing is enqueued and a toast appears; the second is
            // granted, and only then is the waiting download enqueued.
            for (grant in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
                startDownload()
                assertEquals(0, shadowOf(downloadManager()).requestCount)
                assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), answerPermissionRequest(grant))
            }
            assertTrue(ShadowToast.showedToast("Storage permission is required to save downloads"))
            assertEquals(1, shadowOf(downloadManager()).requestCount)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun blobDownloadIsReadInThePageAndSavedFromItsChunks() {
        launch()
        val blobUrl = "blob:https://app.example/6f1c"
        val disposition = "attachment; filename=\"notes.txt\""
        shadowOf(webView).downloadListener.onDownloadStart(blobUrl, "TestAgent", disposition, "text/plain", 11)
        // The script carries the URL with escaped slashes, which are undone before searching for
        // it.
        val script = shadowOf(webView).lastEvaluatedJavascript.replace("\\/", "/")
        assertTrue(blobUrl in script && "BlobDownloadBridge.onBlobDataChunk" in script)

        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // The shadow resolver gives ID 1 to the first inserted row, so the saved bytes land in
        // this stream.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        val bridge = blobBridge()
        bridge.onBlobDataChunk(blobUrl, "aGVsbG8g", "text/plain", disposition, false)
        // A chunk that is not valid Base64 is skipped without ending the download; only the two
        // valid chunks make up the saved text.
        bridge.onBlobDataChunk(blobUrl, "not base64!", "text/plain", disposition, false)
        bridge.onBlobDataChunk(blobUrl, "d29ybGQ=", "text/plain", disposition, true)
        idle()
        assertEquals("hello world", saved.toString())
        assertEquals("notes.txt", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Download complete: notes.txt", ShadowToast.getTextOfLatestToast())

        // A blob URL with no received chunks is reported as not ready.
        activity.requestBlobDownload(webView, "blob:https://app.example/none", disposition, "text/plain")
        assertEquals("Could not download file: data not ready", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedShopIdSendsThePushTokenToTheShop() {
        val bridge: MainActivity.WebAppInterface
        // While the server is open, requests to its host reach this local server.
        ShopServer().use { shop ->
            launch()
            // Declared outside use so that the bridge can still be called after the server closes.
            bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface
            val client = shadowOf(webView).webViewClient
            // The bridge only acts on pages of the allowed domain, so this shop ID is not stored.
            client.onPageStarted(webView, "https://notapp.example/", null)
            bridge.saveShopId(9)
            assertEquals(0, activity.getSharedPreferences("LoginPrefs", 0).getInt("shop_id", 0))
            client.onPageStarted(webView, "https://app.example/orders", null)
            bridge.saveShopId(42)
            assertEquals(42, activity.getSharedPreferences("LoginPrefs", 0).getInt("shop_id", 0))
            // The request runs off the main thread; this toast text is shown when the server
            // answers 200.
            waitFor { ShadowToast.showedToast("Ts-10/2026") }
            assertEquals(FirebaseMessaging.getInstance().token.result, shop.tokens[42])
            // ShopServer answers 400 for a shop ID that is not positive.
            bridge.saveShopId(-5)
            waitFor { ShadowToast.showedToast("Server Error Code: 400") }
        }
        // With the server stopped the connection fails, and the exception message is shown after
        // "Error: ".
        bridge.saveShopId(42)
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Error: ") }
    }

    @Test
    fun startSendsThePushTokenOnlyWithASavedShopId() {
        ShopServer().use { shop ->
            launch()
            // Checked right after launch: with no saved shop ID, nothing has reached the server.
            assertTrue(shop.tokens.isEmpty())
            // commit() writes synchronously, so the next launch reads the ID.
            activity.getSharedPreferences("LoginPrefs", 0).edit().putInt("shop_id", 7).commit()
            launch()
            waitFor { shop.tokens[7] == FirebaseMessaging.getInstance().token.result }
        }
    }

    /**
     * Precondition: the next activity started for result must be a permission request, or the !!
     * fails. If granted, the permissions are granted before the reply is delivered; returns the
     * requested names.
     */
    private fun answerPermissionRequest(grant: Int): List<String> {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(activity).grantPermissions(*names)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { grant }))
        return names.toList()
    }

    /**
     * Starts a PDF download of 2048 bytes with user agent TestAgent and a quoted file name in
     * Content-Disposition.
     */
    private fun startDownload() = shadowOf(webView).downloadListener.onDownloadStart(
        DOWNLOAD_URL, "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 2048)

    private fun blobBridge() = shadowOf(webView).getJavascriptInterface("BlobDownloadBridge") as MainActivity.BlobDownloadBridge

    private fun downloadManager() = activity.getSystemService(DownloadManager::class.java)

    /**
     * Collects every Text semantics value from the Compose tree, depth-first and unmerged, so
     * texts nested inside merged nodes are included too.
     */
    private fun screenTexts(): List<String> {
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
        return texts(find(activity.window.decorView, ViewRootForTest::class.java)!!.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * A main-frame GET with a user gesture, as produced by tapping a link.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Declares one accepted type; multiple chooses between MODE_OPEN_MULTIPLE and MODE_OPEN.
     */
    private fun chooserParams(accept: String, multiple: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    private companion object {
        const val DOWNLOAD_URL = "https://app.example/files/report.pdf"

        /**
         * Depth-first in child order; returns the first view of the given type, or null if there
         * is none.
         */
        fun <T> find(view: View, type: Class<T>): T? = when {
            type.isInstance(view) -> type.cast(view)
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
            else -> null
        }
    }
}
