/*
 * Runs a local HTTPS server for the speech path and drives the board's call announcements through
 * it. startSpeechServer makes a self-signed key pair with keytool and sets HttpsURLConnection to
 * trust it. The server records each JSON request body and answers with either a Base64 voice or
 * the current errors. A Robolectric media-player hook copies the text of each played temp file
 * into played. Each test feeds TvOperate calls into refreshH5, then checks the posted text, the
 * played bytes or the latest toast.
 */
package cn.valririo.www

import cn.valririo.www.vo.TvMarkVo
import cn.valririo.www.vo.TvOperate
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** The speech API at speech-api.example:443 (src/test/resources/hosts points it here), served by the test. */
@ConscryptMode(ConscryptMode.Mode.OFF)
class SpeechCallTest : BoardTestBase() {
    /**
     * Bytes the server returns as the voice; the media hook reads played files as text, so a match
     * with String(voice) shows the app played exactly what it received.
     */
    private val voice = "RIFF-test-voice".toByteArray()
    /**
     * Both lists are written on the server's handler threads or the media hook and read on the
     * test thread, hence copy-on-write lists.
     */
    private val requests = CopyOnWriteArrayList<JSONObject>()
    private val played = CopyOnWriteArrayList<String>()
    /**
     * Empty makes the server answer success with the voice; a non-empty list makes it answer
     * success false with these errors instead.
     */
    private var errors: List<String> = emptyList()
    private lateinit var server: HttpsServer

    @Before
    fun startSpeechServer() {
        // createTempFile leaves an empty file, which keytool would reject as a broken keystore, so
        // it is deleted to leave only a fresh unique path.
        val store = File.createTempFile("speech", ".p12").apply { delete() }
        // waitFor blocks until keytool has written the store before it is loaded; the SAN entry is
        // what hostname checking matches against.
        ProcessBuilder(
            "keytool", "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "changeit",
            "-alias", "speech", "-keyalg", "RSA", "-dname", "CN=speech-api.example", "-ext", "SAN=dns:speech-api.example"
        ).inheritIO().start().waitFor()
        val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, "changeit".toCharArray()) }
        // The trust factory is built from the same store, so its single self-signed certificate is
        // the only anchor.
        val trust = TrustManagerFactory.getInstance("PKIX").apply { init(keyStore) }
        // Sets the process-wide default, so HttpsURLConnection instances created afterwards use
        // it; no key managers are passed because the client presents no certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        // Binds the standard HTTPS port on loopback; a backlog of 0 lets the system choose the
        // queue length.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/speechsynthesis/voice/getForKds") { exchange ->
            requests.add(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            // errors is read as each request arrives, so changing it between calls switches the
            // kind of answer.
            val answer = if (errors.isEmpty()) {
                JSONObject().put("success", true).put("result", JSONObject().put("voice", Base64.getEncoder().encodeToString(voice)))
            } else {
                JSONObject().put("success", false).put("errors", JSONArray(errors))
            }
            val body = answer.toString().toByteArray()
            // The exact body length is declared, so the response is sent with a fixed
            // Content-Length rather than chunked.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // For a data source, the provider finds the temp-directory files whose path maps to that
        // source and records their text, then reports a 500 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            File(System.getProperty("java.io.tmpdir")).listFiles { file -> DataSource.toDataSource(file.path) == source }
                ?.forEach { played.add(it.readText()) }
            ShadowMediaPlayer.MediaInfo(500, 0)
        }
    }

    @After
    fun stopSpeechServer() = server.stop(0)

    /**
     * When name is null, the first test shows the spoken number being taken from the mark's
     * numberName instead.
     */
    private fun call(type: Int, name: String?, message: String? = null, markName: String? = null) = TvOperate().apply {
        operateType = type
        numberName = name
        callMsg = message
        callTvMarkVo = TvMarkVo().apply { numberName = markName }
    }

    @Test
    fun englishCallTextIsPostedAndTheVoicePlayed() {
        val activity = startBoard()
        // Only one request is recorded, so the 2328 call posts nothing. The text shows the mark
        // name a12 upper-cased, prefixed with NUMBER, given twice and followed by the default
        // message.
        activity.refreshH5(call(2328, "A1"), true, 666)
        activity.refreshH5(call(1241, null, markName = "a12"), true, 666)
        // played fills only after the whole round trip, so by then the request has been recorded.
        waitFor("voice played") { played.isNotEmpty() }
        assertEquals(1, requests.size)
        assertEquals("NUMBERA12,NUMBERA12,请到柜台取餐", requests[0].getString("txt"))
        assertEquals(listOf(String(voice)), played)
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun otherLocalesSpeakTheNumberSpacedFromFourCharacters() {
        val activity = startBoard()
        activity.refreshH5(call(1242, "a123", "请取餐"), true, 666)
        activity.refreshH5(call(1241, "a12", "请取餐"), true, 666)
        waitFor("two requests") { requests.size == 2 }
        // Compared as sets because the two requests may arrive in either order. The four-character
        // a123 is upper-cased and spelled out with spaces, while the three-character a12 is only
        // upper-cased.
        assertEquals(setOf(" A 1 2 3 , A 1 2 3 ,请取餐", "A12,A12,请取餐"), requests.map { it.getString("txt") }.toSet())
    }

    @Test
    fun apiAndNetworkErrorsAreToasted() {
        val activity = startBoard()
        // Set after startBoard and before the call, so the next answer carries both errors; the
        // toast joins them with a semicolon and a space.
        errors = listOf("签名错误", "余额不足")
        activity.refreshH5(call(1241, "A12"), true, 666)
        waitFor("API error toast") { ShadowToast.getTextOfLatestToast() == "签名错误; 余额不足" }
        // With the server stopped the connection fails, and the app reports that with a different
        // toast.
        server.stop(0)
        activity.refreshH5(call(1241, "A12"), true, 666)
        waitFor("network error toast") { ShadowToast.getTextOfLatestToast() == "网络出错" }
    }
}
