/*
 * Holds the app-wide networking state, which init must fill before any other member is read: the
 * "kade" preferences, a cookie jar given those preferences, and an OkHttp client using that jar.
 * The token is read from the same preferences on every call, so each request built afterwards
 * carries the current sign-in state.
 */
package com.lorverix.kadeai.net

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * The app's one HTTP client for the platform: its preferences, the session token, the
 * persistent cookie jar, and request builders with the session attached.
 */
object KadeClient {
    const val BASE = "https://platform.example/"

    lateinit var prefs: SharedPreferences
        private set
    lateinit var cookieJar: PersistentCookieJar
        private set
    lateinit var http: OkHttpClient
        private set

    /** The session token, or null when signed out. */
    val token: String? get() = prefs.getString("token", null)

    fun init(context: Context) {
        prefs = context.getSharedPreferences("kade", Context.MODE_PRIVATE)
        cookieJar = PersistentCookieJar(prefs)
        http = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** Stores the session token; null signs out. */
    fun saveToken(value: String?) {
        // The inner apply block stages the change, and the trailing apply() writes it
        // asynchronously; the two are different calls.
        prefs.edit().apply { if (value == null) remove("token") else putString("token", value) }.apply()
    }

    /** A request for a path under the platform, or for a full URL, with the session attached. */
    fun builder(pathOrUrl: String): Request.Builder = Request.Builder()
        .url(if (pathOrUrl.startsWith("http")) pathOrUrl else BASE + pathOrUrl)
        .apply { token?.let { header("Authorization", "Bearer $it") } }

    private val paceLock = Mutex()
    private var lastPaced = 0L

    /** Spaces out heavy requests (uploads, call tickets) so bursts never trip the server's limits. */
    suspend fun pace() = paceLock.withLock {
        // The Mutex queues concurrent callers, so they take turns. With the last paced call at
        // 1,000 ms and now at 1,300 ms, wait is 700 ms. The first call sees lastPaced 0 and goes
        // at once.
        val wait = lastPaced + 1_000L - System.currentTimeMillis()
        if (wait > 0) delay(wait)
        lastPaced = System.currentTimeMillis()
    }
}
