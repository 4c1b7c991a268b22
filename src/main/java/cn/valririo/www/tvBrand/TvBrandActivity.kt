/*
 * Drives a TV number display: a web page shows the data, and this activity feeds it, handles the
 * remote control and speaks called numbers. onCreate starts a TvServiceReceiveData instance wired
 * to a MainHandler. refreshH5 is the public entry point: it pushes an operation into the page
 * through setTvData, records it in the handler and, for calls, requests synthesized speech.
 * Returned Base64 audio is written to a temp file and played by one MediaPlayer at a time, tracked
 * through mediaPlayer and mediaFile. The back key toggles a hidden panel for logout, exit and log
 * upload.
 */
package cn.valririo.www.tvBrand

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.widget.RelativeLayout
import android.widget.TextView
import cn.valririo.www.debug.D
import cn.valririo.www.http.ApiHelper
import cn.valririo.www.http.vo.ApiRespondData
import cn.valririo.www.showScreen.BuildConfig
import cn.valririo.www.showScreen.ValririoApp
import cn.valririo.www.showScreen.R
import cn.valririo.www.showScreen.ShowScreenActivityPie
import cn.valririo.www.showScreen.WelcomeActivity
import cn.valririo.www.showScreen.showDisplayInfo
import cn.valririo.www.tvBrand.log.Logger
import cn.valririo.www.tvBrand.log.ManagerLog
import cn.valririo.www.util.AndroidUtil
import cn.valririo.www.util.GsonUtil
import cn.valririo.www.util.SystemUtil
import cn.valririo.www.vo.TvOperate
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

class TvBrandActivity : ShowScreenActivityPie() {

    private lateinit var mainHandler: MainHandler
    private lateinit var serviceReceiveData: TvServiceReceiveData

    /**
     * Set on the first finished page load, so the delayed handler messages are scheduled only once
     * even if the page finishes loading again.
     */
    private var isOnPageFinished: Boolean = false

    /**
     * Hold the current player and its temp audio file, so the next playDecodedVoice call can
     * release the player and delete the file before starting another.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var mediaFile: File? = null

    private val logs = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showDisplayInfo()
        // The handler and data service are created only after this base URL is read from
        // preferences.
        ApiHelper.PCC_URL = ValririoApp.instance.readSp("pcc_domain_url").toString()

        // The same handler instance is given to the data service and used by the buttons below, so
        // they share its stored operations.
        mainHandler = MainHandler(this)
        serviceReceiveData = TvServiceReceiveData.getInstance(this, mainHandler)
        serviceReceiveData.startDataService()

        findViewById<TextView>(R.id.logout_account_tv).setOnClickListener {

            // Logging out clears the stored account and the handler's saved operation and call
            // list, then opens WelcomeActivity and ends the whole process, not just this activity.
            ValririoApp.instance.saveToSp("account", null)
            mainHandler.clearLastTvOperate()
            mainHandler.clearTvCallList()
            startActivity(Intent(this, WelcomeActivity::class.java))
            finish()
            exitProcess(0)
        }

        findViewById<TextView>(R.id.exit_app_tv).setOnClickListener {

            finish()
            exitProcess(0)
        }

        findViewById<TextView>(R.id.upload_log_tv).setOnClickListener {
            showLoading("上报日志中...")
            // The upload runs 3000 ms later on the main thread, after the loading indicator has
            // been shown; logs and preferences are exported before uploadLogs sends them.
            findViewById<TextView>(R.id.upload_log_tv).postDelayed({
                ManagerLog.exportLog2Upload()
                ManagerLog.exportSP2Upload()
                ManagerLog.uploadLogs(ValririoApp.instance)
                dismissLoading()
                showToast("上报日志完成")
            }, 3000)
        }

        // After 100 ms, an empty stored password triggers the logout button programmatically,
        // which sends the user back to WelcomeActivity.
        findViewById<TextView>(R.id.logout_account_tv).postDelayed({
            if (TextUtils.isEmpty(ValririoApp.instance.readSp("password"))) {
                findViewById<TextView>(R.id.logout_account_tv).performClick()
            }
            Logger.info("进入主页")
        }, 100)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        D.out("keyEvent.getKeyCode():" + event.keyCode)
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Back never reaches the default handling, so it cannot close the activity; it only
            // shows or hides the debug panel.
            if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                showOperateRl()
                return true
            }

            // Remote keys drive the page only while the panel is hidden. While it is shown, keys
            // fall through to super so focus can move between the panel's buttons.
            if (findViewById<RelativeLayout>(R.id.operate_rl).visibility == View.GONE) {
                if (KeyEvent.KEYCODE_DPAD_LEFT == event.keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == event.keyCode || KeyEvent.KEYCODE_DPAD_UP == event.keyCode || KeyEvent.KEYCODE_DPAD_DOWN == event.keyCode) {
                    // Every arrow key runs the same page function. The key is consumed even when
                    // the activity is inactive and the script is skipped.
                    if (isActive) {
                        webview.evaluateJavascript("javascript:moveDownKey()", ValueCallback<String> { })
                    }
                    return true
                }

                if (KeyEvent.KEYCODE_ENTER == event.keyCode || KeyEvent.KEYCODE_DPAD_CENTER == event.keyCode) {
                    if (isActive) {
                        webview.evaluateJavascript("javascript:refreshScreen()", ValueCallback<String> { })
                    }
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * 显示/隐藏debug区域
     */
    private fun showOperateRl() {
        if (findViewById<RelativeLayout>(R.id.operate_rl).visibility == View.GONE) {
            findViewById<RelativeLayout>(R.id.operate_rl).visibility = View.VISIBLE

            findViewById<TextView>(R.id.version_name_tv).text = getString(R.string.version_name, "V ${SystemUtil.getVerCode()}")
            findViewById<TextView>(R.id.ip_address_tv).text = getString(R.string.ip_address, SystemUtil.getLocalIP())
            findViewById<TextView>(R.id.login_account_tv).text = getString(R.string.login_account, ValririoApp.instance.readSp("account"))
            findViewById<TextView>(R.id.device_id_tv).text = getString(R.string.device_id, SystemUtil.getLocalDeviceUid())

            // Focus is requested in a posted task, so it runs after the panel has become visible.
            findViewById<RelativeLayout>(R.id.operate_rl).post {
                findViewById<TextView>(R.id.exit_app_tv).requestFocus()
            }

        } else {
            findViewById<RelativeLayout>(R.id.operate_rl).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        // The data service is stopped before pending handler messages are removed, so it cannot
        // post new work into a handler that is being cleared.
        serviceReceiveData.stopDataService()
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun addLog(log: String) {
        Logger.info(log)
    }

    override fun onPageFinished() {
        super.onPageFinished()
        addLog("客户端_log: 网页加载完毕")
        // The check runs in a task posted to the WebView. Message 1002 fires after 5 s and 1001
        // after 10 s, in that order, even though 1001 is queued first.
        webview.post {
            if (isActive) {
                if (!isOnPageFinished) {
                    mainHandler.sendEmptyMessageDelayed(1001, 10000)
                    mainHandler.sendEmptyMessageDelayed(1002, 5000)
                }
                isOnPageFinished = true
            }
        }
    }

    fun refreshH5(tvOperate: TvOperate, isCall: Boolean, from: Int) {
        // The JSON is built before the list clearing below, so the page receives the lists as they
        // arrived. The clearing changes only the object passed to saveLastTvOperate and
        // playSpeechByApi.
        val jsonStr = GsonUtil.getInstance().toJson(tvOperate, TvOperate::class.java)
        if (from == 667) {
            addLog("客户端_log: TV 牌号过期检测刷新")
        }
        if (from == 666) {
            addLog("客户端_log: 收到牌号数据，IP ${tvOperate.clientIp}，类型：${tvOperate.operateTypeDesc}，呼叫牌号：${tvOperate.numberName}")
            // Only operations passed with a from value of 666 are added to the handler's client
            // list; every path is saved as the last operation at the end.
            mainHandler.saveLastTvOperateListFromClient(tvOperate)
        }
        if (tvOperate.operateType == 2325) {
            tvOperate.prepareTvMarkVoList?.clear()
        }
        if (tvOperate.operateType == 2326) {
            tvOperate.waitTvMarkVoList?.clear()
            mainHandler.clearTvCallList()
        }
        if (tvOperate.operateType == 2327) {
            tvOperate.prepareTvMarkVoList?.clear()
            tvOperate.waitTvMarkVoList?.clear()
            mainHandler.clearTvCallList()
        }
        // JSONObject.quote turns the JSON into a quoted, escaped JavaScript string literal, so
        // setTvData receives a string and not an object.
        webview.evaluateJavascript("javascript:setTvData(${JSONObject.quote(jsonStr)})", ValueCallback<String> { })
        mainHandler.saveLastTvOperate(tvOperate)
        /**
         * 播放语音
         */
        if (isCall) {
            playSpeechByApi(tvOperate, null, null)
        }
    }

    private fun playSpeechByApi(
        tvOperate: TvOperate,
        onPrepared: MediaPlayer.OnPreparedListener?,
        onCompletion: MediaPlayer.OnCompletionListener?
    ) {
        // Only operation types 1241 and 1242 produce sound; any other type leaves this method with
        // no request sent.
        if (tvOperate.operateType == 1241 || tvOperate.operateType == 1242) {
            // In the tVBrandDingDong flavor a bundled chime is played instead, and no text is
            // built or sent.
            if (BuildConfig.FLAVOR == "tVBrandDingDong") {
                AndroidUtil.playShortMedia(this, R.raw.dingdong, null)
                return
            }
            // 没有numberName时从callTvMarkVo补充numberName
            if (TextUtils.isEmpty(tvOperate.numberName)) {
                tvOperate.numberName = tvOperate.callTvMarkVo?.numberName
            }
            // 没有callMsg时使用默认呼叫文本
            if (TextUtils.isEmpty(tvOperate.callMsg)) {
                tvOperate.callMsg = "请到柜台取餐"
            }
            val numberName = tvOperate.numberName
            val callMsg = tvOperate.callMsg
            // 呼叫牌号重复两次
            var callContent = ""
            // The number is added twice. For example, number A12, a non-English locale and no
            // callMsg give "A12,A12,请到柜台取餐"; in English the result is "NUMBER A12,NUMBER A12,"
            // plus the message, without the space, because of the uppercasing.
            repeat(2) {
                val language = resources.configuration.locale.language
                if (language.contains("en")) {
                    callContent += "number$numberName,"
                } else {
                    // 票号四位及以上时每个字符间加空格
                    val formattedNumberName = if (numberName.length >= 4) {
                        // An empty regex matches before every character and at the end, so "1234"
                        // becomes " 1 2 3 4 ".
                        numberName.replace("".toRegex(), " ")
                    } else {
                        numberName
                    }
                    callContent += "$formattedNumberName,"
                }
            }
            val callText: String = (if (!TextUtils.isEmpty(callContent)) {
                callContent.toUpperCase()
            } else {
                ""
            }) + callMsg

            // Fixed synthesis parameters go with the text. The success listener expects a result
            // object with a Base64 string in its voice field.
            val map: MutableMap<String, Any?> = HashMap()
            map["per"] = 0
            map["spd"] = 5
            map["pit"] = 5
            map["sign"] = "YOUR_SIGN"
            map["txt"] = callText
            addLog("呼叫文本：$callText")
            ApiHelper.post("https://speech-api.example/speechsynthesis/voice/getForKds", map, "")
                .setSuccessListener { data: ApiRespondData ->
                    if (data.isSuccess) {
                        val result = data.rawJson.getJSONObject("result")
                        val content = result.getString("voice")
                        if (!TextUtils.isEmpty(content)) {
                            playDecodedVoice(content, onPrepared, onCompletion)
                        } else {
                            addLog("呼叫API返回content null")
                        }
                    } else {
                        showToast(data.allErrorMessage)
                        addLog("呼叫API返回错误信息：${data.allErrorMessage}")
                    }
                }.setErrorListener {
                    // A network failure only dismisses any loading indicator and reports the
                    // error; nothing is retried.
                    dismissLoading()
                    showToast("网络出错")
                    addLog("呼叫API无网络")
                }
        }
    }

    /**
     * Sends the same speech request as playSpeechByApi with fixed text and no player callbacks,
     * without needing a TvOperate.
     */
    private fun testCall() {
        val map: MutableMap<String, Any?> = HashMap()
        map["per"] = 0
        map["spd"] = 5
        map["pit"] = 5
        map["sign"] = "YOUR_SIGN"
        map["txt"] = "1001请取餐"
        addLog("呼叫文本：1001请取餐")
        ApiHelper.post("https://speech-api.example/speechsynthesis/voice/getForKds", map, "")
            .setSuccessListener { data: ApiRespondData ->
                if (data.isSuccess) {
                    val result = data.rawJson.getJSONObject("result")
                    val content = result.getString("voice")
                    if (!TextUtils.isEmpty(content)) {
                        playDecodedVoice(content, null, null)
                    } else {
                        addLog("呼叫API返回content null")
                    }
                } else {
                    showToast(data.allErrorMessage)
                    addLog("呼叫API返回错误信息：${data.allErrorMessage}")
                }
            }.setErrorListener {
                dismissLoading()
                showToast("网络出错")
                addLog("呼叫API无网络")
            }
    }

    private fun playDecodedVoice(
        base64Voice: String,
        onPrepared: MediaPlayer.OnPreparedListener?,
        onCompletion: MediaPlayer.OnCompletionListener?
    ) {
        try {
            // 释放上一个播放器
            mediaPlayer?.apply {
                try {
                    stop()
                } catch (_: Exception) {
                }
                try {
                    release()
                } catch (_: Exception) {
                }
            }
            mediaPlayer = null
            mediaFile?.delete()

            // Base64 解码
            val audioData = Base64.decode(base64Voice, Base64.DEFAULT)

            // 创建临时文件（优先使用 .wav，如果不行可改为 .mp3）
            val ext = ".wav"
            // With no directory given, the file goes in the default temp directory. It is deleted
            // when playback completes or fails, or when the next call replaces the player.
            val tmpFile = File.createTempFile("app_tts_", ext)
            addLog("createTempFile $ext")

            FileOutputStream(tmpFile).use { out ->
                out.write(audioData)
                out.flush()
            }
            addLog("TTS 文件写入成功 size=${tmpFile.length()} path=${tmpFile.absolutePath}")

            // An empty decoded payload leaves nothing to play, so the method returns before a
            // player is created.
            if (tmpFile.length() <= 0) {
                addLog("TTS 文件大小为0，跳过播放")
                return
            }

            val player = MediaPlayer().also {
                // The new player and its file become current before preparation, so a call
                // arriving meanwhile will release this player and delete its file.
                mediaPlayer = it
                mediaFile = tmpFile
                it.setOnPreparedListener { mpSelf ->
                    onPrepared?.onPrepared(mpSelf)
                    try {
                        mpSelf.start()
                        addLog("MediaPlayer start()")
                    } catch (e: Exception) {
                        addLog("start exception: ${e.message}")
                    }
                }
                // On completion, the caller's callback runs first, then the temp file is deleted
                // and the player released, and the current-player field is set to null.
                it.setOnCompletionListener { mpSelf ->
                    onCompletion?.onCompletion(mpSelf)
                    addLog("MediaPlayer 完成播放")
                    // 删除临时文件
                    try {
                        tmpFile.delete()
                    } catch (_: Exception) {
                    }
                    addLog("临时文件已删除: ${tmpFile.absolutePath}")
                    // 释放（这里也可以选择不释放，保持复用，如果后续还需要播放）
                    try {
                        mpSelf.release()
                    } catch (_: Exception) {
                    }
                    mediaPlayer = null
                }
                // Returning true marks the error as handled, so the completion listener does not
                // run; the temp file is deleted here instead.
                it.setOnErrorListener { _, what, extra ->
                    addLog("MediaPlayer Error what=$what extra=$extra")
                    tmpFile.delete()
                    true
                }
            }

            // 使用异步准备，避免阻塞主线程
            player.setDataSource(tmpFile.absolutePath)
            // prepareAsync returns at once; the prepared, completion or error listener above runs
            // later, when the player reports back.
            player.prepareAsync()
            addLog("prepareAsync() 已调用")
        } catch (e: Exception) {
            addLog("播放异常：${e.message}")
            e.printStackTrace()
        }
    }
}
