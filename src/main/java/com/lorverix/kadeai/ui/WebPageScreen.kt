/*
 * Hosts one site page in a WebView and keeps Compose state in step with it: the WebViewClient
 * callbacks set the loading, error and back-history values that the top bar, progress bar and
 * error banner read. The page's file chooser and its camera or microphone requests go to two
 * activity-result launchers. The waiting callback or request is held in state until a result
 * arrives, the screen leaves, or a newer one replaces it. The first load waits until every session
 * cookie has been handed to CookieManager. onRelease nulls the view reference before destroying
 * the view, so late cookie callbacks and Back presses find nothing to act on.
 */
package com.lorverix.kadeai.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

import com.lorverix.kadeai.net.KadeClient

// =====================================================================
// Platform pages hosted in a full WebView pointed at the site's own pages.
// Session cookies are copied in from the app's cookie jar so the WebView is
// signed in. Back goes back within the WebView's own history first, then out
// to More.
// =====================================================================

@Composable
fun WebPageScreen(modifier: Modifier = Modifier, path: String, title: String, onBack: () -> Unit) {
    // Set in factory and nulled in onRelease. Every use goes through a safe call, so after release
    // Back falls through to onBack and Try again does nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Starts true so the progress bar already shows while cookies are being copied, before any
    // onPageStarted arrives.
    var loading by remember { mutableStateOf(true) }
    // One banner shared by load failures, HTTP errors, a missing file picker and refused
    // permissions; null hides it, and each new page start clears it.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Holds the page's open file-chooser callback. Each callback must be answered once, with Uris
    // or null, and here that happens through the picker result, a newer chooser, dispose or
    // release.
    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Copy of view.canGoBack() as of the last finished page; it enables the Back handler and picks
    // the back icon's label.
    var canGoBack by remember { mutableStateOf(false) }
    // A media request waiting on the runtime-permission dialog. It leaves this slot when the
    // dialog answers, when the page cancels it, when a newer request replaces it, or on dispose.
    var pendingMediaRequest by remember { mutableStateOf<PermissionRequest?>(null) }
    // Follow the whole-app font scale so the larger-text preference applies here too.
    val textZoom = (LocalConfiguration.current.fontScale * 100).toInt()
    // Used for the live permission checks, both in the dialog result and before a request is sent
    // to the dialog.
    val appContext = LocalContext.current
    // Asks only for the permissions still missing; its result is matched to whatever request
    // pendingMediaRequest holds at that moment.
    val mediaPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val request = pendingMediaRequest ?: return@rememberLauncherForActivityResult
        // Cleared before the answer so no later path, such as dispose, can answer the same request
        // again.
        pendingMediaRequest = null
        // For example, a request for audio and video where only the microphone is allowed grants
        // just the audio resource, and the refused camera shows no message.
        val granted = request.resources.filter { resource ->
            val required = mediaPermissionFor(resource)
            // Permissions already held are not asked for again, so they are absent from the result
            // map. The live check counts them as granted.
            required != null && (
                permissions[required] == true ||
                    ContextCompat.checkSelfPermission(appContext, required) == PackageManager.PERMISSION_GRANTED
                )
        }
        // Partial grants pass through only the allowed resources. The message appears only when
        // nothing at all was granted.
        if (granted.isEmpty()) {
            request.deny()
            // Try again clears this text and reloads the page.
            loadError = "Kade-AI needs microphone or camera access for this page. You can allow it in Android Settings, Apps, Kade-AI, Permissions."
        } else {
            request.grant(granted.toTypedArray())
        }
    }
    // parseResult gives null for a cancelled pick and the chosen Uris otherwise; either way the
    // page's callback is answered.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        fileCallback.value?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        )
        // Cleared after delivery so dispose or release cannot answer the same callback a second
        // time.
        fileCallback.value = null
    }
    // Keyed on Unit, so onDispose runs once, when the screen leaves the composition, and not on
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            // Leaving the screen answers any open file chooser with null and denies a waiting
            // media request, so the page is not left waiting.
            fileCallback.value?.onReceiveValue(null)
            fileCallback.value = null
            pendingMediaRequest?.deny()
            pendingMediaRequest = null
        }
    }

    // System Back: step back within the page's own history while it has any; once at the
    // top of the WebView's stack, hand off to the previous app screen.
    fun goBackOrExit() {
        // Checks the live view rather than canGoBack state, which only refreshes when a page
        // finishes.
        if (webView?.canGoBack() == true) webView?.goBack() else onBack()
    }
    // With no history the handler is disabled, so system Back falls through to the outer
    // navigation. The top-bar button always goes through goBackOrExit.
    BackHandler(enabled = canGoBack) { goBackOrExit() }

    // The top bar, optional progress bar and optional error banner stack above the WebView, which
    // takes the height left over through weight(1f).
    Column(modifier.fillMaxSize()) {
        KadeTopBar(
            title = { Text(title) },
            navigationIcon = {
                IconButton(onClick = { goBackOrExit() }) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        // Say where back lands: the page's own previous page, or the More menu
                        // once it has no history left.
                        contentDescription = if (canGoBack) "Back to previous page" else "Back to More",
                    )
                }
            }
        )
        // Shown while loading is true, from composition until onPageFinished or a main-frame
        // error.
        if (loading) {
            LinearProgressIndicator(
                Modifier.fillMaxWidth().semantics { contentDescription = "Loading $title" }
            )
        }
        // The banner sits above the page instead of replacing it, so whatever the WebView last
        // drew stays below.
        loadError?.let { err ->
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text(
                    err,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
                // Reloads the view's current URL; with the view released the safe call does
                // nothing, but the banner still clears.
                TextButton(onClick = {
                    loadError = null
                    webView?.reload()
                }) { Text("Try again") }
            }
        }
        // factory builds the WebView once, update reruns on recomposition and reapplies only
        // textZoom, and onRelease tears the view down when the screen leaves.
        AndroidView(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            factory = { ctx ->
                WebView(ctx).apply {
                    // Kept so Back, Try again and the cookie callback can reach this view.
                    // onRelease clears it.
                    webView = this
                    // JavaScript and DOM storage are switched on for the loaded pages; WebView has
                    // both off by default.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Present as a standard mobile browser.
                    settings.userAgentString =
                        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
                    // Applied here and again in update, so a font-scale change reaches a live
                    // page. For example, fontScale 1.3 gives textZoom 130.
                    settings.textZoom = textZoom
                    // These callbacks write straight into the remembered Compose state, which
                    // recomposes the progress bar, banner and back button.
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                            loading = true
                            // A new navigation clears any earlier error banner.
                            loadError = null
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            loading = false
                            // Refreshed after every finished page so the Back handler and the icon
                            // label follow the history.
                            canGoBack = view.canGoBack()
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError
                        ) {
                            // Only main-frame failures replace the page with an error; a failing
                            // image or script does not.
                            if (request.isForMainFrame) {
                                loading = false
                                loadError = "This page couldn't load. Check your connection and try again."
                            }
                        }

                        override fun onReceivedHttpError(
                            view: WebView,
                            request: WebResourceRequest,
                            response: WebResourceResponse
                        ) {
                            // Only main-frame HTTP errors are reported; subresource errors stay silent.
                            if (request.isForMainFrame && response.statusCode >= 400) {
                                loading = false
                                // For example, a main-frame 503 shows "This page couldn't open
                                // (503)."; a 404 on an image shows nothing.
                                loadError = "This page couldn't open (${response.statusCode})."
                            }
                        }
                    }
                    // Passes the page's file and media requests to the system, holding each
                    // callback or request in state until it is answered.
                    webChromeClient = object : WebChromeClient() {
                        // Route the page's file requests to the system picker.
                        override fun onShowFileChooser(
                            view: WebView,
                            callback: ValueCallback<Array<Uri>>,
                            params: FileChooserParams
                        ): Boolean {
                            // Only one chooser callback is held at a time. An older unanswered one
                            // gets null first so its page request is not left hanging.
                            fileCallback.value?.onReceiveValue(null)
                            fileCallback.value = callback
                            return try {
                                // createIntent builds the chooser intent from the page's accepted
                                // types and its multiple flag. Returning true tells WebView the
                                // callback will be answered later by the picker result.
                                picker.launch(params.createIntent())
                                true
                            } catch (_: Exception) {
                                // Cleared before returning false so the picker result handler can
                                // never answer this callback.
                                fileCallback.value = null
                                loadError = "No file picker is available on this phone."
                                // Returning false tells WebView no chooser was shown, so it does
                                // not wait on this callback.
                                false
                            }
                        }

                        override fun onPermissionRequest(request: PermissionRequest) {
                            val requestOrigin = request.origin
                            // Only https pages on these two hosts can get microphone or camera.
                            // Any other origin, or a request with no audio or video resource, is
                            // denied outright.
                            val allowedOrigin = requestOrigin.scheme == "https" && requestOrigin.host.let {
                                // Both scheme and host must match exactly: http, another subdomain
                                // or a null host fails, and the request is denied without any
                                // dialog.
                                it == "platform.example" || it == "www.platform.example"
                            }
                            // Keeps only resources that map to a runtime permission, so a request
                            // for audio plus protected media keeps just audio.
                            val mediaResources = request.resources.filter { mediaPermissionFor(it) != null }
                            if (!allowedOrigin || mediaResources.isEmpty()) {
                                request.deny()
                                return
                            }
                            // One permission per kept resource; for example, audio and video give
                            // RECORD_AUDIO and CAMERA.
                            val required = mediaResources.mapNotNull(::mediaPermissionFor)
                            // Checked live each time, so permissions the user granted earlier, in
                            // the dialog or in system settings, skip the dialog.
                            val missing = required.filter { permission ->
                                ContextCompat.checkSelfPermission(appContext, permission) != PackageManager.PERMISSION_GRANTED
                            }
                            if (missing.isEmpty()) {
                                // Grants only the media resources; any other requested resource is
                                // dropped.
                                request.grant(mediaResources.toTypedArray())
                                return
                            }
                            // Only one media request waits on the permission dialog. An earlier
                            // one is denied before it is replaced.
                            pendingMediaRequest?.deny()
                            pendingMediaRequest = request
                            // distinct keeps one entry per permission; the launcher's result
                            // handler then grants or denies what pendingMediaRequest holds.
                            mediaPermissionLauncher.launch(missing.distinct().toTypedArray())
                        }

                        override fun onPermissionRequestCanceled(request: PermissionRequest) {
                            // A cancelled request is dropped without an answer. The dialog result
                            // then finds nothing pending.
                            if (pendingMediaRequest === request) pendingMediaRequest = null
                        }
                    }
                    // Inject the app's existing session (same cookie jar) before navigating,
                    // so the WebView opens already signed in.
                    val cookies = KadeClient.cookieJar.cookiesForWebView()
                    // CookieManager is one shared instance for the app process, so these cookies
                    // also reach any other WebView in it.
                    val cookieManager = CookieManager.getInstance()
                    if (cookies.isEmpty()) {
                        // With no cookies to copy, the page loads at once without waiting on
                        // callbacks.
                        loadUrl("https://platform.example$path")
                    } else {
                        // setCookie is asynchronous, so navigation waits for the last
                        // cookie's completion callback.
                        var remaining = cookies.size
                        // For example, three cookies start remaining at 3, and only the third
                        // callback to run starts the load.
                        cookies.forEach { cookie ->
                            val url = "https://${cookie.domain}"
                            val header = buildString {
                                // Every cookie is written as Secure with its own path, and
                                // HttpOnly only when set. For example, name sid, value abc and
                                // path / give "sid=abc; Path=/; Secure; HttpOnly".
                                append("${cookie.name}=${cookie.value}; Path=${cookie.path}; Secure")
                                if (cookie.httpOnly) append("; HttpOnly")
                            }
                            // Every callback counts down whether or not CookieManager accepted
                            // that cookie, so a rejected cookie never blocks the load.
                            cookieManager.setCookie(url, header) {
                                remaining -= 1
                                // Loads only after every cookie callback has run, and only while
                                // this view is still current. onRelease nulls webView, so a late
                                // callback never loads into a destroyed view.
                                if (remaining == 0 && webView === this@apply) {
                                    // Flushed before the first request so the stored cookies are
                                    // committed.
                                    cookieManager.flush()
                                    // path is appended as given, so it is expected to start with a
                                    // slash, as the More tab's paths do.
                                    loadUrl("https://platform.example$path")
                                }
                            }
                        }
                    }
                }
            },
            update = {
                it.settings.textZoom = textZoom
            },
            onRelease = { view ->
                fileCallback.value?.onReceiveValue(null)
                fileCallback.value = null
                webView = null
                view.stopLoading()
                view.destroy()
            },
        )
    }
}

/**
 * Maps a WebView capture resource to the runtime permission it needs. Other resources map to null
 * and are never granted.
 */
fun mediaPermissionFor(resource: String): String? = when (resource) {
    // Used both to filter a request's resources and to name the permissions to ask for, so a new
    // mapping here sends that resource through the same origin check and dialog.
    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> android.Manifest.permission.RECORD_AUDIO
    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> android.Manifest.permission.CAMERA
    else -> null
}
