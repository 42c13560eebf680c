/*
 * Checks that `LoggingMiddleware` writes one log line per hook under the tag it was given. It
 * drives a `NaruStore` on the main dispatcher through a named action that changes state and emits
 * an effect, then through an unnamed action that fails.
 */
package com.bravanor.naru.middleware

import android.os.Looper
import android.util.Log
import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState
import com.bravanor.naru.NaruStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingMiddlewareTest {
    data class Counter(val count: Int = 0) : NaruState
    data class Shown(val text: String) : NaruEffect()

    @Test
    fun logsEachHookUnderItsTag() {
        val boom = IllegalStateException("boom")
        /**
         * The empty error handler absorbs the second action's failure so it is not rethrown into
         * the scope. The middleware still sees the error.
         */
        val store = NaruStore(Counter(), CoroutineScope(Dispatchers.Main), { }, listOf(LoggingMiddleware<Counter, Shown>("Naru")))

        store.action("load") {
            updateState { copy(count = 1) }
            emitEffect(Shown("hi"))
        }
        /**
         * For the unnamed action the messages drop the bracketed name. The failure is logged at
         * ERROR with the throwable attached, as the final assert checks.
         */
        store.action { throw boom }
        /**
         * Both actions are queued on the main looper and run in launch order when it is idled,
         * which gives the log order expected below.
         */
        shadowOf(Looper.getMainLooper()).idle()

        val logs = ShadowLog.getLogsForTag("Naru")
        assertEquals(
            listOf(
                Log.DEBUG to "Action[load] started",
                Log.DEBUG to "State: Counter(count=0) -> Counter(count=1)",
                Log.DEBUG to "Effect: Shown(text=hi)",
                Log.DEBUG to "Action[load] completed",
                Log.DEBUG to "Action started",
                Log.ERROR to "Action failed"
            ),
            logs.map { it.type to it.msg }
        )
        assertSame(boom, logs.last().throwable)
    }
}
