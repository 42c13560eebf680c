/*
 * Turns the middleware callbacks into Logcat lines under one tag. State changes, effects, action
 * starts and successful completions go out at debug level, while an action that ends with a
 * Throwable goes out at error level with that Throwable attached.
 */
package com.bravanor.naru.middleware

import android.util.Log

import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState

/**
 * A basic middleware that logs state changes and effects to Android Logcat.
 *
 * This serves as a simple example of how middlewares can observe MVI events.
 *
 * @param STATE The type representing the UI state.
 * @param EFFECT The type representing one-shot events.
 * @property tag The log tag to use for emitted messages (default "NaruMVI").
 */
class LoggingMiddleware<STATE : NaruState, EFFECT : NaruEffect>(
    private val tag: String = "NaruMVI"
) : NaruMiddleware<STATE, EFFECT> {
    override fun onStateChanged(oldState: STATE, newState: STATE) {
        Log.d(tag, "State: $oldState -> $newState")
    }

    override fun onEffect(effect: EFFECT) {
        Log.d(tag, "Effect: $effect")
    }

    override fun onActionStart(actionName: String?) {
        // A null action name logs as plain "Action", while a name such as "load" logs as
        // "Action[load]".
        val label = if (actionName != null) "Action[$actionName]" else "Action"
        Log.d(tag, "$label started")
    }

    override fun onActionComplete(actionName: String?, error: Throwable?) {
        val label = if (actionName != null) "Action[$actionName]" else "Action"
        // A non-null error always takes this branch, so a failed action is never also logged as
        // completed.
        if (error != null) {
            Log.e(tag, "$label failed", error)
        } else {
            Log.d(tag, "$label completed")
        }
    }
}
