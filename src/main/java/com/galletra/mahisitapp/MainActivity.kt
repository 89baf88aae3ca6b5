/*
 * Wraps a Compose WebView screen, configured from WebToAppConfig, with the native features a web
 * page cannot provide on its own: file uploads, downloads, push token registration and a
 * JavaScript login bridge. MainScreen receives callbacks into this activity. File chooser requests
 * go out through fileChooserLauncher and come back as URIs to the page's ValueCallback. Plain URLs
 * are handed to DownloadManager, while blob URLs are rebuilt from base64 chunks the page sends
 * into blobDownloads and then written to Downloads. Below Android Q, both download paths park
 * their arguments and resume from the storage permission callback. The FCM token is posted to a
 * server only once the page has stored a shop id in the LoginPrefs preferences through
 * WebAppInterface.
 */
package com.galletra.mahisitapp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.galletra.mahisitapp.ui.theme.MahisitappTheme

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class MainActivity : ComponentActivity() {

    /**
     * Holds the last token from FirebaseMessaging and stays empty until a fetch succeeds;
     * saveShopId checks whether it is empty to decide between reusing it and fetching a new one.
     */
    private var fcmToken = ""
    /**
     * At most one chooser callback is held at a time; launchFileChooser answers any previous one
     * with null before replacing it.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the content URI of the temp file that the camera intent writes into. It is set by
     * buildCameraIntent and is only used when the chooser returns no other selection.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * Both pending fields are read and cleared before anything else, so a later chooser request
     * never sees them. The page's callback is answered with null on cancel or when nothing was
     * found, not with an empty array.
     */
    private val fileChooserLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val callback = fileChooserCallback
            val cameraUri = pendingCameraUri
            fileChooserCallback = null
            pendingCameraUri = null

            if (callback == null) {
                return@registerForActivityResult
            }

            if (result.resultCode != Activity.RESULT_OK) {
                callback.onReceiveValue(null)
                return@registerForActivityResult
            }

            val selectedFiles = extractFileChooserUris(result.data, cameraUri)
            callback.onReceiveValue(selectedFiles.ifEmpty { null })
        }
    /**
     * Maps DownloadManager ids to file names so the completion toast can name the file; an entry
     * is removed when its broadcast arrives.
     */
    private val downloadFileNames = mutableMapOf<Long, String>()
    /**
     * Guards against registering the receiver twice and against unregistering one that was never
     * registered.
     */
    private var downloadReceiverRegistered = false
    private var pendingSystemDownload: PendingSystemDownload? = null
    private var pendingBlobDownloadRequest: PendingBlobDownloadRequest? = null

    /**
     * Both pending fields are cleared up front, so a denial discards the parked download rather
     * than leaving it for the next prompt.
     */
    private val downloadPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pendingDownload = pendingSystemDownload
            val pendingBlobRequest = pendingBlobDownloadRequest
            pendingSystemDownload = null
            pendingBlobDownloadRequest = null

            if (!granted) {
                Toast.makeText(this, "Storage permission is required to save downloads", Toast.LENGTH_SHORT).show()
                return@registerForActivityResult
            }

            // When both fields are set, only the system download is resumed and the blob request
            // is dropped.
            if (pendingDownload != null) {
                handleDownload(
                    url = pendingDownload.url,
                    userAgent = pendingDownload.userAgent,
                    contentDisposition = pendingDownload.contentDisposition,
                    mimeType = pendingDownload.mimeType,
                    contentLength = pendingDownload.contentLength
                )
                return@registerForActivityResult
            }

            if (pendingBlobRequest != null) {
                requestBlobDownload(
                    webView = pendingBlobRequest.webView,
                    blobUrl = pendingBlobRequest.blobUrl,
                    contentDisposition = pendingBlobRequest.contentDisposition,
                    mimeType = pendingBlobRequest.mimeType
                )
            }
        }
    /**
     * Any completion broadcast with an id reaches handleSystemDownloadCompleted, including ids not
     * enqueued here, which get the fallback name.
     */
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

            val completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // -1 is the default given to getLongExtra, so it marks a broadcast that carries no id.
            if (completedDownloadId == -1L) return

            handleSystemDownloadCompleted(completedDownloadId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Permission request
        requestNotificationPermission()

        // Token get
        getFCMToken()

        configureEdgeToEdge()
        // The receiver is registered here and unregistered in onDestroy, so completions are only
        // reported while this activity exists.
        registerDownloadReceiver()

        setContent {
            MahisitappTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // updateDownloadReferer feeds lastDownloadReferer for later download requests,
                    // and onMainFramePageAllowed sets loginBridgeAllowed, which gates saveShopId.
                    MainScreen(
                        appTitle = WebToAppConfig.appTitle,
                        startUrl = WebToAppConfig.websiteUrl,
                        themeColor = WebToAppConfig.themeColor,
                        statusBarColor = WebToAppConfig.statusBarColor,
                        showTitleBar = WebToAppConfig.showTitleBar,
                        followPageTitle = WebToAppConfig.followPageTitle,
                        enablePullToRefresh = WebToAppConfig.enablePullToRefresh,
                        enableFileUpload = WebToAppConfig.enableFileUpload,
                        enableFileDownload = WebToAppConfig.enableFileDownload,
                        openExternalLinksInBrowser = WebToAppConfig.openExternalLinksInBrowser,
                        allowedDomains = WebToAppConfig.allowedDomains,
                        onRequestFileChooser = { callback, params -> launchFileChooser(callback, params) },
                        onRequestFinish = ::finish,
                        updateDownloadReferer = { lastDownloadReferer = it },
                        openExternalLink = ::openExternalLink,
                        onMainFramePageAllowed = { loginBridgeAllowed = it },
                        downloadListener = ::handleDownload,
                        requestBlobDownload = ::requestBlobDownload,
                        downloadJavascriptBridge = blobDownloadBridge,
                        loginBridge = WebAppInterface(this@MainActivity)
                    )
                }
            }
        }
    }

    /**
     * Content draws behind transparent system bars, and the icon shade comes from the configured
     * bar colour: a luminance above 0.5 gives dark icons. For example, the fallback #1976D2 has a
     * luminance of about 0.18, so the icons stay light.
     */
    private fun configureEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        val useDarkIcons = ColorUtils.calculateLuminance(resolveSystemBarColor()) > 0.5
        insetsController.isAppearanceLightStatusBars = useDarkIcons
        insetsController.isAppearanceLightNavigationBars = useDarkIcons
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
     * request. This file never reads back the result for request code 1001.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1001
                )
            }
        }
    }

    /**
     * The pending chooser is answered with null so the page is not left waiting, and the receiver
     * and download buffers are dropped with the activity.
     */
    override fun onDestroy() {
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        pendingCameraUri = null
        unregisterDownloadReceiver()
        blobDownloads.clear()
        downloadFileNames.clear()
        super.onDestroy()
    }

    /**
     * Completes asynchronously. On failure a toast is shown and fcmToken keeps its old value.
     */
    private fun getFCMToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->

                if (!task.isSuccessful) {
                    Toast.makeText(
                        this,
                        "FCM Token Failed to Get",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@addOnCompleteListener
                }

                // A null result becomes an empty string, which saveShopId treats as having no
                // token.
                val token = task.result ?: ""
                fcmToken = token

                // Auto send to server
                sendTokenToServer(token)
            }
    }

    /**
     * A shop id of 0, the default, means none has been saved, so nothing is sent. The request runs
     * on a new thread because Android rejects network I/O on the main thread.
     */
    private fun sendTokenToServer(token: String) {
        val sharedPref = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        val shopId = sharedPref.getInt("shop_id", 0)

        if (shopId == 0) {
            return
        }

        Thread {
            try {
                val url = URL("https://shop.example/save-fcm-token")
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Only the token is URL-encoded; the shop id is an Int, whose digits need no
                // encoding.
                val postData =
                    "token=${URLEncoder.encode(token, "UTF-8")}" +
                            "&shop_id=$shopId"

                conn.outputStream.use {
                    it.write(postData.toByteArray())
                }

                // Reading responseCode sends the request body and blocks until the server answers.
                val responseCode = conn.responseCode

                // Toasts must be shown from the UI thread, so both outcomes are posted back to it.
                runOnUiThread {

                    if (responseCode == 200) {
                        Toast.makeText(
                            this,
                            "Ts-10/2026",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this,
                            "Server Error Code: $responseCode",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                (if (responseCode < 400) conn.inputStream else conn.errorStream)?.close()
                conn.disconnect()

            } catch (e: Exception) {

                // Connection, write and read failures all end here and surface their message in a
                // long toast.
                e.printStackTrace()

                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Error: ${e.localizedMessage}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    // Only a page of the allowed domains may save the shop id
    @Volatile
    private var loginBridgeAllowed = true

    /**
     * Its methods are called from page JavaScript on a WebView background thread, which is why
     * loginBridgeAllowed is volatile. It stores the shop id and then posts the known token, or
     * fetches one whose completion posts it.
     */
    inner class WebAppInterface(private val context: Context) {
        @JavascriptInterface
        fun saveShopId(shopId: Int) {
            if (!loginBridgeAllowed) return
            val sharedPref =
                context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)

            sharedPref.edit().putInt("shop_id", shopId).apply()

            if (fcmToken.isNotEmpty()) {
                sendTokenToServer(fcmToken)
            } else {
                // getFCMToken ends in sendTokenToServer, which now finds the saved shop id.
                getFCMToken()
            }
        }
    }

    /**
     * Set through MainScreen, and sent as the Referer header on DownloadManager requests.
     */
    var lastDownloadReferer: String? = null

    private fun registerDownloadReceiver() {
        if (downloadReceiverRegistered) return

        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From API 33, registerReceiver takes an explicit export flag; exported lets the
        // completion broadcast from the download provider process reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadCompleteReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(downloadCompleteReceiver, intentFilter)
        }
        downloadReceiverRegistered = true
    }

    private fun unregisterDownloadReceiver() {
        if (!downloadReceiverRegistered) return

        // Any exception from unregistering is swallowed, so onDestroy always continues.
        runCatching {
            unregisterReceiver(downloadCompleteReceiver)
        }
        downloadReceiverRegistered = false
    }

    fun openExternalLink(url: String) {
        runCatching {
            // intent: URIs are parsed into a real Intent. The component and selector are cleared
            // and BROWSABLE is added, so only activities that accept browsable intents can resolve
            // it, rather than a component the page names.
            val intent = if (url.startsWith("intent:")) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            // Parse errors and a missing handler activity are swallowed, so a bad link does
            // nothing.
            startActivity(intent)
        }
    }

    /**
     * Holds a copy of the DownloadListener arguments while the storage permission prompt is open.
     */
    data class PendingSystemDownload(
        val url: String,
        val userAgent: String?,
        val contentDisposition: String?,
        val mimeType: String?,
        val contentLength: Long
    )

    data class PendingBlobDownloadRequest(
        val webView: WebView,
        val blobUrl: String,
        val contentDisposition: String,
        val mimeType: String
    )

    /**
     * The colour falls back from statusBarColor to themeColor to #1976D2. A string that cannot be
     * parsed yields white, which then gives dark icons.
     */
    private fun resolveSystemBarColor(): Int {
        val configuredColor = WebToAppConfig.statusBarColor
            .ifBlank { WebToAppConfig.themeColor }
            .ifBlank { "#1976D2" }

        return runCatching { Color.parseColor(configuredColor) }.getOrDefault(Color.WHITE)
    }

    /**
     * Returns true once the chooser is up. If launching throws, it answers the callback with null,
     * clears the pending state and returns false.
     */
    fun launchFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = callback

        val chooserIntent = buildFileChooserIntent(params)

        val launched = runCatching {
            fileChooserLauncher.launch(chooserIntent)
        }.isSuccess

        if (!launched) {
            pendingCameraUri = null
            fileChooserCallback = null
            callback.onReceiveValue(null)
            Toast.makeText(this, "No app available to choose files", Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    /**
     * The chooser wraps a GET_CONTENT picker and adds gallery and camera entries when images are
     * accepted. For example, the accept types "image/png, application/pdf" give the type
     * image/png, both types in EXTRA_MIME_TYPES, and the gallery and camera entries.
     */
    private fun buildFileChooserIntent(params: WebChromeClient.FileChooserParams?): Intent {
        val acceptedMimeTypes = normalizeAcceptTypes(params?.acceptTypes ?: emptyArray())
        val documentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = acceptedMimeTypes.firstOrNull() ?: "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
            if (acceptedMimeTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimeTypes.toTypedArray())
            }
        }

        val initialIntents = mutableListOf<Intent>()

        if (acceptsImageType(acceptedMimeTypes)) {
            initialIntents += Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
            }
            buildCameraIntent()?.let(initialIntents::add)
        } else {
            // Clears a camera URI left over from an earlier request, so it cannot be returned for
            // a request that does not accept images.
            pendingCameraUri = null
        }

        return Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, documentIntent)
            putExtra(Intent.EXTRA_TITLE, "Select file")
            if (initialIntents.isNotEmpty()) {
                putParcelableArrayListExtra(Intent.EXTRA_INITIAL_INTENTS, ArrayList(initialIntents))
            }
        }
    }

    private fun normalizeAcceptTypes(rawTypes: Array<String>): List<String> {
        val expanded = rawTypes
            .flatMap { it.split(",") }
            .map { it.trim().lowercase(Locale.US) }
            .filter { it.isNotBlank() }

        if (expanded.isEmpty()) {
            return listOf("*/*")
        }

        return expanded.distinct()
    }

    private fun acceptsImageType(acceptedMimeTypes: List<String>): Boolean {
        return acceptedMimeTypes.any { type ->
            type == "*/*" || type == "image/*" || type.startsWith("image/")
        }
    }

    /**
     * Returns null when FileProvider cannot map the file to the package's fileprovider authority,
     * leaving the chooser without a camera entry. On success, it sets pendingCameraUri as a side
     * effect.
     */
    private fun buildCameraIntent(): Intent? {
        val imageFile = createCameraOutputFile()
        val imageUri = runCatching {
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", imageFile)
        }.getOrNull() ?: return null

        pendingCameraUri = imageUri
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        }
    }

    private fun createCameraOutputFile(): File {
        val imagesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The timestamp prefix plus the random suffix from createTempFile keeps names unique. If
        // getExternalFilesDir returns null, Java falls back to its default temp directory.
        return File.createTempFile("JPEG_${System.currentTimeMillis()}_", ".jpg", imagesDir)
    }

    /**
     * Collects both the single data URI and every clip item, which covers single and multiple
     * selection.
     */
    private fun extractFileChooserUris(data: Intent?, cameraUri: Uri?): Array<Uri> {
        val selectedUris = mutableListOf<Uri>()

        data?.data?.let(selectedUris::add)
        data?.clipData?.let { clipData ->
            for (index in 0 until clipData.itemCount) {
                selectedUris += clipData.getItemAt(index).uri
            }
        }

        // The camera URI is added only when nothing else came back and the content resolver can
        // open it.
        if (selectedUris.isEmpty() && cameraUri != null && checkFileExists(cameraUri)) {
            selectedUris += cameraUri
        }

        return selectedUris.toTypedArray()
    }

    /**
     * True only when a stream opens; a null stream or any exception gives false.
     */
    private fun checkFileExists(uri: Uri): Boolean {
        return runCatching {
            contentResolver.openInputStream(uri)?.use { true } ?: false
        }.getOrDefault(false)
    }

    /**
     * Below Q without storage permission, it parks the arguments and returns, and the permission
     * callback calls it again. The user agent and the last referer are forwarded, so the server
     * sees the same client the page used.
     */
    fun handleDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        if (needsStoragePermission()) {
            pendingSystemDownload = PendingSystemDownload(url, userAgent, contentDisposition, mimeType, contentLength)
            downloadPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        // The name is guessed from the URL, the Content-Disposition header and the MIME type, and
        // it is used both as the notification title and as the target file in public Downloads.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            setTitle(fileName)
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
            userAgent?.let { addRequestHeader("User-Agent", it) }
            lastDownloadReferer?.let { addRequestHeader("Referer", it) }
        }
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)
        downloadFileNames[downloadId] = fileName
        Toast.makeText(this, "Downloading $fileName...", Toast.LENGTH_SHORT).show()
    }

    /**
     * From Q, writes to Downloads through DownloadManager or MediaStore need no
     * WRITE_EXTERNAL_STORAGE, so only older versions ask for it.
     */
    private fun needsStoragePermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED

    private fun handleSystemDownloadCompleted(downloadId: Long) {
        // Removing the entry keeps the map from growing; ids never recorded here fall back to
        // "File".
        val fileName = downloadFileNames.remove(downloadId) ?: "File"
        Toast.makeText(this, "Download complete: $fileName", Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs on the UI thread, both from the bridge after the last chunk and from MainScreen. It
     * saves only when the buffer already holds bytes and otherwise reports that the data is not
     * ready.
     */
    fun requestBlobDownload(
        webView: WebView,
        blobUrl: String,
        contentDisposition: String,
        mimeType: String
    ) {
        if (needsStoragePermission()) {
            pendingBlobDownloadRequest = PendingBlobDownloadRequest(webView, blobUrl, contentDisposition, mimeType)
            downloadPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        val fileName = URLUtil.guessFileName(blobUrl, contentDisposition, mimeType)
        val download = blobDownloads[blobUrl]

        if (download != null && download.bytes != null) {
            // If data already received, save it
            saveBytesToDownloads(download.bytes!!, fileName, mimeType)
            // The buffer is removed after saving, so a repeat request for the same blob URL
            // reports "data not ready".
            blobDownloads.remove(blobUrl)
            Toast.makeText(this, "Download complete: $fileName", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Could not download file: data not ready", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * From Q, the file is inserted into MediaStore.Downloads with IS_PENDING set to 1 so other
     * apps do not see it half-written, then flipped to 0 after the write. If insert returns null,
     * nothing is written and no error is shown.
     */
    private fun saveBytesToDownloads(bytes: ByteArray, fileName: String, mimeType: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType.ifBlank { "application/octet-stream" })
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            uri?.let {
                contentResolver.openOutputStream(it)?.use { os ->
                    os.write(bytes)
                }
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(it, values, null, null)
            }
        } else {
            // Below Q, it writes straight into the public Downloads directory, replacing any file
            // of the same name.
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            downloadsDir.mkdirs()
            val file = File(downloadsDir, fileName)
            file.outputStream().use { it.write(bytes) }
            // Notify scanner
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(file)
            sendBroadcast(intent)
        }
    }

    /**
     * Keyed by blob URL. It is concurrent because chunks are added on the JavaScript bridge thread
     * while the UI thread reads and removes entries.
     */
    private val blobDownloads = ConcurrentHashMap<String, BlobDownloadBuffer>()

    /**
     * Holds the decoded bytes appended so far; null until the first chunk arrives.
     */
    class BlobDownloadBuffer {
        var bytes: ByteArray? = null
    }

    /**
     * The page streams a blob as base64 chunks, and each decoded chunk is appended to that URL's
     * buffer. For example, "AAEC" and then "AwQ=" leave the five bytes 0 to 4. A chunk that fails
     * to decode is dropped without notice.
     */
    inner class BlobDownloadBridge {
        @JavascriptInterface
        fun onBlobDataChunk(blobUrl: String, base64Data: String, mimeType: String, contentDisposition: String, isComplete: Boolean) {
            val chunk = runCatching {
                Base64.decode(base64Data, Base64.DEFAULT)
            }.getOrNull() ?: return

            val buffer = blobDownloads.getOrPut(blobUrl) { BlobDownloadBuffer() }
            buffer.bytes = (buffer.bytes ?: byteArrayOf()) + chunk

            if (isComplete) {
                runOnUiThread {
                    // A WebView may only be constructed on the UI thread, so this call is posted
                    // there.
                    requestBlobDownload(WebView(this@MainActivity), blobUrl, contentDisposition, mimeType)
                }
            }
        }
    }
    /**
     * Passed to MainScreen as downloadJavascriptBridge so the page can call onBlobDataChunk.
     */
    val blobDownloadBridge = BlobDownloadBridge()
}
