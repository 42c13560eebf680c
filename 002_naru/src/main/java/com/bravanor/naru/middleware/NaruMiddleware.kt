/*
 * Hooks for actions, state changes and effects; each has an empty or forwarding default body, so
 * implementations override only what they need.
 */
package com.bravanor.naru.middleware

import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState

interface NaruMiddleware<STATE : NaruState, EFFECT : NaruEffect> {
    fun onStateChanged(oldState: STATE, newState: STATE) {}
    fun onEffect(effect: EFFECT) {}

    fun onActionStart() {}
    fun onActionComplete(error: Throwable?) {}

    /**
     * The named overloads drop the name and call the nameless ones, so overriding only the
     * nameless form still receives named calls.
     */
    fun onActionStart(actionName: String?) { onActionStart() }
    fun onActionComplete(actionName: String?, error: Throwable?) { onActionComplete(error) }
}
