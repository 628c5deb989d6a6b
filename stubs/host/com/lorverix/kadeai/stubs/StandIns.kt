/*
 * Starts the stand-ins for the servers the app talks to: one okhttp3 MockWebServer serving https on 127.0.0.1:443
 * for platform.example and voice-service.example (stubs/hosts points both names here), with a certificate from a
 * stand-in CA that start() puts into a PKCS12 trust store under target/ and names in the javax.net.ssl.trustStore*
 * properties. Requests go to PlatformStandIn, which hands projects and voice on to ProjectsStandIn and VoiceStandIn.
 */
package com.lorverix.kadeai.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.conscrypt.Conscrypt

object StandIns {
    const val DEMO_EMAIL = "demo@kade.example"
    const val DEMO_PASSWORD = "kade-demo-1"
    private const val KEEPER = "kade-stand-ins"

    // Test hooks; reset() puts them back.
    /** The versionCode that Kade-AI.apk.json publishes. */
    @Volatile var publishedVersion = 118
    /** How long a started turn runs before its reply is ready (a test can stop it meanwhile). */
    @Volatile var replyDelayMs = 0L
    /** Overrides the page size of conversations, chat work, coding jobs and projects. */
    @Volatile var pageSize: Int? = null
    /** Every request the server received since the last reset. */
    val received = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile private var failure: Pair<Int, String>? = null

    /** The next request whose path starts with [pathPrefix] (e.g. "api/convos") is answered with [status]. */
    fun failNext(status: Int, pathPrefix: String = "") { failure = status to pathPrefix }

    @Volatile private var delay: Pair<Long, String>? = null

    /** The next request whose path starts with [pathPrefix] is answered [ms] milliseconds late. */
    fun delayNext(ms: Long, pathPrefix: String) { delay = ms to pathPrefix }

    /** A session token for [email], as a sign-in would give (for tests that start signed in). */
    fun session(email: String = DEMO_EMAIL): String = PlatformStandIn.session(email)

    private var server: MockWebServer? = null

    /** Starts the server once; the trust store properties are set before the server answers. */
    @Synchronized fun start() {
        if (server != null) return
        // One server per JVM: another class loader (another Robolectric sandbox) may hold port 443; its keeper
        // thread shuts that server down when interrupted. The certificates stay the same for the whole JVM.
        Thread.getAllStackTraces().keys.filter { it.name == KEEPER }.forEach { it.interrupt(); it.join(10_000) }
        val ca = System.getProperty("kade.standins.ca")?.let(HeldCertificate::decode)
            ?: HeldCertificate.Builder().certificateAuthority(0).commonName("Kade stand-in CA").build()
        val cert = System.getProperty("kade.standins.cert")?.let(HeldCertificate::decode)
            ?: HeldCertificate.Builder().signedBy(ca).commonName("platform.example")
                .addSubjectAlternativeName("platform.example").addSubjectAlternativeName("www.platform.example")
                .addSubjectAlternativeName("voice-service.example").addSubjectAlternativeName("localhost").build()
        if (System.getProperty("kade.standins.ca") == null) {
            val store = File("target/stand-ins-trust.p12").absoluteFile.apply { parentFile.mkdirs() }
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("kade-stand-in-ca", ca.certificate)
                store.outputStream().use { store(it, "stand-in".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("kade.standins.ca", ca.certificatePem() + ca.privateKeyPkcs8Pem())
            System.setProperty("kade.standins.cert", cert.certificatePem() + cert.privateKeyPkcs8Pem())
        }
        // Conscrypt serves the TLS in and out of Robolectric: the JDK's own TLS fails once Robolectric puts Conscrypt first.
        val keys = HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build().keyManager
        val s = MockWebServer()
        s.useHttps(SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply { init(arrayOf(keys), null, null) }.socketFactory, false)
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        reset()
        s.start(InetAddress.getByName("127.0.0.1"), 443)
        thread(name = KEEPER, isDaemon = true) {
            try { Thread.sleep(Long.MAX_VALUE) } catch (_: InterruptedException) {}
            runCatching { s.shutdown() }
        }
        server = s
    }

    /** Puts every stand-in's data and the test hooks back to their starting state. */
    fun reset() {
        publishedVersion = 118
        replyDelayMs = 0L
        pageSize = null
        failure = null
        delay = null
        received.clear()
        PlatformStandIn.reset()
        ProjectsStandIn.reset()
        VoiceStandIn.reset()
    }

    private fun route(request: RecordedRequest): MockResponse {
        received += request
        fun under(prefix: String) = request.path.orEmpty().removePrefix("/").startsWith(prefix)
        delay?.takeIf { under(it.second) }?.let { delay = null; Thread.sleep(it.first) }
        failure?.takeIf { under(it.second) }?.let { (status, _) ->
            failure = null
            return PlatformStandIn.json(status, org.json.JSONObject().put("error", "The server failed ($status)."))
        }
        return PlatformStandIn.dispatch(request)
    }
}
