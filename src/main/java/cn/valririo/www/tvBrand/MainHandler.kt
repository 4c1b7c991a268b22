/*
 * Runs on the main looper and turns three message codes into calls to TvBrandActivity.refreshH5.
 * It also keeps two SharedPreferences entries as Gson JSON: the last operate shown, and a list
 * that grows by one for every operate received from terminals. Message 666 carries a live operate
 * in msg.obj, 1002 replays the saved operate, and 1001 drops expired numbers from the saved
 * operate.
 */
package cn.valririo.www.tvBrand

import android.os.Handler
import android.os.Looper
import android.os.Message
import cn.valririo.www.showScreen.ValririoApp
import cn.valririo.www.util.GsonUtil
import cn.valririo.www.vo.TvOperate
import com.google.gson.reflect.TypeToken
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class MainHandler(private val activity: TvBrandActivity) : Handler(Looper.getMainLooper()) {

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // An operate from a POS terminal
            666 -> activity.refreshH5(msg.obj as TvOperate, true, 666)
            // The saved board comes back after a restart, without a call
            1002 -> readLastTvOperate()?.let { activity.refreshH5(it, false, 1002) }
            // Numbers whose stay time has passed leave the board
            1001 -> {
                val tvOperate = readLastTvOperate()
                // The board is refreshed only when a number was actually removed, passing false
                // and 667 where a live call passes true and 666.
                if (tvOperate != null && removeExpired(tvOperate)) {
                    activity.refreshH5(tvOperate, false, 667)
                }
                // Each 1001 queues the next one a minute later, so a single 1001 starts a loop
                // that lasts as long as its queued message is not removed.
                sendEmptyMessageDelayed(1001, 60_000)
            }
        }
    }

    private fun removeExpired(tvOperate: TvOperate): Boolean {
        val now = System.currentTimeMillis()
        // removeAll edits the lists of the operate just read; a null list counts as nothing
        // removed.
        val prepareRemoved = tvOperate.prepareTvMarkVoList?.removeAll { isExpired(it.dateTime, it.prepareTvMarkNoStayTime, now) } ?: false
        val waitRemoved = tvOperate.waitTvMarkVoList?.removeAll { isExpired(it.dateTime, it.waitGetTvMarkNoStayTime, now) } ?: false
        return prepareRemoved || waitRemoved
    }

    /** A stay time of 0, or a time that does not parse, keeps the number. */
    private fun isExpired(dateTime: String?, stayMinutes: Int, now: Long): Boolean {
        if (stayMinutes <= 0 || dateTime == null) {
            return false
        }
        val time = try {
            // The text is parsed in the device's default time zone, so the terminals' times are
            // read as local times.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(dateTime)?.time
        } catch (e: ParseException) {
            null
        } ?: return false
        // Example: with a stay of 5 minutes and now exactly 300000 ms after dateTime, 300000 >= 5
        // × 60000, so the number expires at the stay time itself.
        return now - time >= stayMinutes * 60_000L
    }

    private fun readLastTvOperate(): TvOperate? =
        ValririoApp.instance.readSp(LAST_TV_OPERATE)?.let { GsonUtil.getInstance().fromJson(it, TvOperate::class.java) }

    fun saveLastTvOperate(tvOperate: TvOperate) {
        ValririoApp.instance.saveToSp(LAST_TV_OPERATE, GsonUtil.getInstance().toJson(tvOperate))
    }

    fun clearLastTvOperate() {
        ValririoApp.instance.saveToSp(LAST_TV_OPERATE, null)
    }

    /** The TV call list: the operates received from terminals, newest last. */
    fun saveLastTvOperateListFromClient(tvOperate: TvOperate) {
        val type = object : TypeToken<MutableList<TvOperate>>() {}.type
        // A missing entry starts a new list; each call rereads and rewrites the whole list, so it
        // keeps growing until clearTvCallList.
        val list: MutableList<TvOperate> = ValririoApp.instance.readSp(TV_CALL_LIST)
            ?.let { GsonUtil.getInstance().fromJson(it, type) } ?: mutableListOf()
        list.add(tvOperate)
        ValririoApp.instance.saveToSp(TV_CALL_LIST, GsonUtil.getInstance().toJson(list))
    }

    fun clearTvCallList() {
        ValririoApp.instance.saveToSp(TV_CALL_LIST, null)
    }

    companion object {
        private const val LAST_TV_OPERATE = "last_tv_operate"
        private const val TV_CALL_LIST = "tv_call_list"
    }
}
