/*
 * Checks that a call on the board in this flavor plays the dingdong sound and makes no speech
 * request.
 */
package cn.valririo.www

import cn.valririo.www.showScreen.BuildConfig
import cn.valririo.www.showScreen.R
import cn.valririo.www.vo.TvOperate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The tVBrandDingDong flavor's test: .ci/run builds that flavor and runs this alone. */
class DingDongCheck : BoardTestBase() {

    @Test
    fun callPlaysTheChimeWithoutTheSpeechApi() {
        // Fails at once when the tests run against another flavor.
        assertEquals("tVBrandDingDong", BuildConfig.FLAVOR)
        val sources = mutableListOf<DataSource>()
        // Records every media source the board opens; each reports a length of 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider { sources.add(it); ShadowMediaPlayer.MediaInfo(500, 0) }
        startBoard().refreshH5(TvOperate().apply { operateType = 1241; numberName = "A12" }, true, 666)
        // Exactly one source must have been opened, and it must be the dingdong raw resource.
        assertEquals(listOf(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.dingdong}")), sources)
        // A speech request would end in a toast, as speech-api.example points at this machine
        Thread.sleep(500)
        // The real sleep gives any background request time to fail, and idling then delivers what
        // it posts to the main looper.
        idle(1000)
        assertNull(ShadowToast.getLatestToast())
    }
}
