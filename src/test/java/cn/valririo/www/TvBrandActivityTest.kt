/*
 * Drives the board activity through its inputs and checks what reaches the page and what is
 * persisted under last_tv_operate and tv_call_list. Operates arrive either as lines on a TCP
 * socket or through refreshH5. The tests compare sentOperate and lastJs against what the page
 * should get, and read the preferences back with readSp. mark and operate build fixtures; mark
 * back-dates a number by whole minutes so that expiry can be tested against the wall clock.
 * Further tests cover the back-key panel, sign-out and exit, sign-out without a password, and log
 * upload to a local HTTP server.
 */
package cn.valririo.www

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import cn.valririo.www.showScreen.R
import cn.valririo.www.showScreen.WelcomeActivity
import cn.valririo.www.tvBrand.TvServiceReceiveData
import cn.valririo.www.tvBrand.log.Logger
import cn.valririo.www.util.GsonUtil
import cn.valririo.www.vo.TvMarkVo
import cn.valririo.www.vo.TvOperate
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class TvBrandActivityTest : BoardTestBase() {

    /**
     * dateTime defaults to now minus minutesAgo, so minutesAgo 10 gives a time ten minutes back;
     * both stay limits get the same stayMinutes value.
     */
    private fun mark(name: String, minutesAgo: Int, stayMinutes: Int, dateTime: String? = null) = TvMarkVo().apply {
        numberName = name
        this.dateTime = dateTime ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(System.currentTimeMillis() - minutesAgo * 60_000L))
        prepareTvMarkNoStayTime = stayMinutes
        waitGetTvMarkNoStayTime = stayMinutes
    }

    private fun operate(type: Int, prepare: List<TvMarkVo>, wait: List<TvMarkVo>) = TvOperate().apply {
        operateType = type
        prepareTvMarkVoList = prepare.toMutableList()
        waitTvMarkVoList = wait.toMutableList()
    }

    /**
     * A null list counts as empty, so a missing list compares equal to emptyList.
     */
    private fun names(list: List<TvMarkVo>?) = list.orEmpty().map { it.numberName }

    /**
     * Prepare names come first, then wait names, which fixes the order the assertions expect.
     */
    private fun boardNames(tvOperate: TvOperate) = names(tvOperate.prepareTvMarkVoList) + names(tvOperate.waitTvMarkVoList)

    @Test
    fun posTerminalLineReachesThePage() {
        val activity = startBoard()
        // Two newline-separated lines: a non-JSON one that must be logged and skipped, then an
        // operate. The wait runs inside use, so the connection stays open until the page has the
        // data.
        Socket("127.0.0.1", TvServiceReceiveData.PORT).use { socket ->
            socket.getOutputStream().write("not a TvOperate\n{\"operateType\":2328,\"waitTvMarkVoList\":[{\"numberName\":\"A12\"}]}\n".toByteArray())
            waitFor("setTvData") { lastJs(activity)?.startsWith("javascript:setTvData(") == true }
        }
        val sent = sentOperate(activity)
        assertEquals(listOf("A12"), names(sent.waitTvMarkVoList))
        // clientIp is filled from the sender's address, not from the JSON.
        assertEquals("127.0.0.1", sent.clientIp)
        assertEquals(GsonUtil.getInstance().toJson(sent), app.readSp("last_tv_operate"))
        assertTrue(app.readSp("tv_call_list")!!.contains("A12"))
        assertTrue(Logger.logFile.readText().contains("not a TvOperate"))
    }

    @Test
    fun operateTypesClearTheirLists() {
        val activity = startBoard()
        // The loop shares one app, so state carries over. The tv_call_list saved by 2325 is
        // asserted null after 2326, which means that operate removed it.
        for ((type, kept) in listOf(2325 to listOf("B1"), 2326 to listOf("A1"), 2327 to emptyList())) {
            activity.refreshH5(operate(type, listOf(mark("A1", 0, 0)), listOf(mark("B1", 0, 0))), false, 666)
            // The page gets the operate as it came; the saved board has the lists cleared.
            assertEquals("$type", listOf("A1", "B1"), boardNames(sentOperate(activity)))
            val saved = GsonUtil.getInstance().fromJson(app.readSp("last_tv_operate"), TvOperate::class.java)
            assertEquals("$type", kept, boardNames(saved))
            // Only 2325 leaves a saved call list.
            assertEquals("$type", type == 2325, app.readSp("tv_call_list") != null)
        }
    }

    @Test
    fun savedBoardIsRestoredAndExpiredNumbersLeave() {
        // A1 arrived 10 minutes ago with a 5-minute stay, so it is overdue. A2 has stay 0, B1 is
        // one minute into five, and B2 has an unparsable time. The assertions show that only A1 is
        // dropped.
        val saved = operate(2328, listOf(mark("A1", 10, 5), mark("A2", 10, 0)), listOf(mark("B1", 1, 5), mark("B2", 0, 5, "bad")))
        app.saveToSp("last_tv_operate", GsonUtil.getInstance().toJson(saved))
        val activity = startBoard()
        // Robolectric's WebView loads nothing, so the page-finished callback is invoked directly,
        // after which the restored board is sent.
        shadowOf(webview(activity)).webViewClient.onPageFinished(webview(activity), "https://screen.example/")
        // After the first 5 s the page still lists A1. After the next 5 s the expiry check has
        // removed it and logged its refresh message.
        idle(5_000)
        assertEquals(listOf("A1", "A2"), names(sentOperate(activity).prepareTvMarkVoList))
        idle(5_000)
        val sent = sentOperate(activity)
        assertEquals(listOf("A2"), names(sent.prepareTvMarkVoList))
        assertEquals(listOf("B1", "B2"), names(sent.waitTvMarkVoList))
        assertTrue(Logger.logFile.readText().contains("TV 牌号过期检测刷新"))
    }

    @Test
    fun backTogglesThePanelAndKeysDriveThePage() {
        val activity = startBoard()
        val panel = activity.findViewById<View>(R.id.operate_rl)
        // The first back opens the panel with version, IP, account and device ID and focuses the
        // exit item; a second back hides it again.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertEquals(View.VISIBLE, panel.visibility)
        val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }
        assertEquals("版本：V 1.0.0", text(R.id.version_name_tv))
        assertTrue(text(R.id.ip_address_tv).startsWith("IP："))
        assertEquals("账号：shop", text(R.id.login_account_tv))
        assertEquals("设备ID：" + app.readSp("device_uid"), text(R.id.device_id_tv))
        assertTrue(activity.findViewById<View>(R.id.exit_app_tv).isFocused)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, panel.visibility)

        // With the panel closed, navigation keys turn into page calls.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("javascript:moveDownKey()", lastJs(activity))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("javascript:refreshScreen()", lastJs(activity))
    }

    @Test
    fun signOutAndExitEndTheProcess() {
        val activity = startBoard()
        // A saved board gives sign-out something to clear.
        activity.refreshH5(operate(2328, listOf(mark("A1", 0, 0)), emptyList()), false, 666)
        // trapExit must report 0. Sign-out must also remove the account, the saved board and the
        // call list, and start WelcomeActivity.
        assertEquals(0, trapExit { activity.findViewById<View>(R.id.logout_account_tv).performClick() })
        assertEquals(listOf(null, null, null), listOf("account", "last_tv_operate", "tv_call_list").map(app::readSp))
        assertEquals(WelcomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(0, trapExit { activity.findViewById<View>(R.id.exit_app_tv).performClick() })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingPasswordSignsOutByItself() {
        // Only the password is cleared and the account stays, so the board starts and then signs
        // itself out within 100 ms.
        app.saveToSp("password", null)
        startBoard()
        assertEquals(0, trapExit { idle(100) })
        assertNull(app.readSp("account"))
    }

    @Test
    fun uploadLogPostsTheLogAndPreferences() {
        val received = CopyOnWriteArrayList<JSONObject>()
        // Port 0 takes any free port, which is written into pcc_domain_url before the board starts
        // so the upload goes here.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/log/upload") { exchange ->
            received.add(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            val answer = "{\"success\":true}".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        try {
            app.saveToSp("pcc_domain_url", "http://127.0.0.1:${server.address.port}")
            val activity = startBoard()
            idle(100)
            // The upload is started from the panel item; three seconds covers the requests before
            // the completion toast.
            activity.findViewById<View>(R.id.upload_log_tv).performClick()
            idle(3_000)
            assertEquals("上报日志完成", ShadowToast.getTextOfLatestToast())
            // The upload directory empties once both files are sent, so waiting on it ensures both
            // bodies are in received.
            waitFor("both files uploaded") { activity.filesDir.resolve("upload").list()?.isEmpty() == true }
            // Keyed by fileName. Each body also carries the device ID, which is checked on the
            // first one.
            val contents = received.associate { it.getString("fileName") to it.getString("content") }
            assertTrue(contents.getValue("app.log").contains("进入主页"))
            assertTrue(contents.getValue("sp.txt").contains("account=shop"))
            assertEquals(app.readSp("device_uid"), received[0].getString("deviceId"))
        } finally {
            server.stop(0)
        }
    }
}
