/*
 * Plays short sound resources and frees each player when it finishes.
 */
package cn.valririo.www.util

import android.content.Context
import android.media.MediaPlayer

object AndroidUtil {

    /** Plays a raw resource once, releases the player at its end, then calls the listener. */
    fun playShortMedia(context: Context, resId: Int, listener: MediaPlayer.OnCompletionListener?) {
        // create returns null when the resource cannot be prepared; then nothing plays and the
        // listener is never called.
        val player = MediaPlayer.create(context, resId) ?: return
        player.setOnCompletionListener { mp ->
            mp.release()
            listener?.onCompletion(mp)
        }
        player.start()
    }
}
