package com.bravanor.naru

/**
 * Receiver of every action block: the only way an action changes state or emits effects.
 */
interface ActionScope<STATE : NaruState, EFFECT : NaruEffect> {
    fun updateState(reducer: STATE.() -> STATE)

    suspend fun emitEffect(effect: EFFECT)
}
