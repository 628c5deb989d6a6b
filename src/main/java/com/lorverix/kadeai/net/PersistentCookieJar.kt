/*
 * Holds cookies in a map and mirrors them to SharedPreferences as one JSON array under "cookies",
 * restoring unexpired entries when constructed. OkHttp feeds saveFromResponse and reads
 * loadForRequest, and every save or clear rewrites the whole array. Public methods synchronize on
 * the jar.
 */
package com.lorverix.kadeai.net

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cookie store backed by SharedPreferences so cookies survive restarts
 * and can be handed to the in-app WebView. Thread-safe.
 */
class PersistentCookieJar(private val prefs: SharedPreferences) : CookieJar {
    /**
     * Keyed by name joined to domain with no separator. Path is not part of the key, so a cookie
     * with the same name and domain replaces the old one.
     */
    private val store = mutableMapOf<String, Cookie>()

    init {
        // Restore persisted cookies on a best-effort basis.
        try {
            prefs.getString("cookies", null)?.let { raw ->
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val builder = Cookie.Builder()
                        .name(o.getString("n"))
                        .value(o.getString("v"))
                        .domain(o.getString("d"))
                        .path(o.optString("p", "/"))
                        .expiresAt(o.optLong("e", Long.MAX_VALUE))
                    // Absent flags default to true, so stored entries missing "s" or "h" load as
                    // secure and httpOnly.
                    if (o.optBoolean("s", true)) builder.secure()
                    if (o.optBoolean("h", true)) builder.httpOnly()
                    val cookie = builder.build()
                    if (cookie.expiresAt > System.currentTimeMillis()) {
                        store["${cookie.name}${cookie.domain}"] = cookie
                    }
                }
            }
        } catch (_: Exception) { /* ignore corrupt store */ }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { store["${it.name}${it.domain}"] = it }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are filtered out here but kept in the map, so persist still writes them.
        return store.values.filter { it.expiresAt > now && it.matches(url) }
    }

    @Synchronized
    fun clear() {
        store.clear()
        persist()
    }

    /**
     * Copy of all stored cookies, expired ones included.
     */
    @Synchronized
    fun cookiesForWebView(): List<Cookie> = store.values.toList()

    private fun persist() {
        val arr = JSONArray()
        store.values.forEach { c ->
            arr.put(JSONObject().apply {
                put("n", c.name); put("v", c.value); put("d", c.domain); put("p", c.path)
                put("e", c.expiresAt); put("s", c.secure); put("h", c.httpOnly)
            })
        }
        prefs.edit().putString("cookies", arr.toString()).apply()
    }
}
