/*
 * Wraps an optional Handler on the creating thread's Looper so its queued callbacks and messages
 * can be cleared together.
 */
package jp.ne.gallenor.got.util

import android.os.Handler
import android.os.Looper

/**
 * 現在のスレッドのLooperに紐づくHandlerを保持し、まとめて解除できるようにするクラスです。
 * Looperがないスレッドで作成した場合、Handlerはnullになります。
 */
class HandlerBinder {
    private val handler = Looper.myLooper()?.let { Handler(it) }

    fun bindHandler() = handler

    fun unbindHandler() {
        // A null token clears every pending callback and message posted to this Handler.
        handler?.removeCallbacksAndMessages(null)
    }
}
