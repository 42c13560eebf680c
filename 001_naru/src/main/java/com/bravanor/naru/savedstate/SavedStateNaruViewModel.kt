/*
 * Keeps a view model's state in a SavedStateHandle so it outlives process death. The constructor
 * gives the base class the value stored under savedStateKey when one exists, and otherwise the
 * supplied initial state. An init block then writes every state from stateFlow back under the same
 * key. Restore only finds the saved value when the subclass passes the same key each time.
 */
package com.bravanor.naru.savedstate

import android.os.Parcelable

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState
import com.bravanor.naru.NaruViewModel
import com.bravanor.naru.middleware.NaruMiddleware

import kotlinx.coroutines.launch

/**
 * Extension of [NaruViewModel] that supports state preservation across process death / configuration changes.
 *
 * It automatically:
 * 1. Restores the last saved `STATE` from the provided [SavedStateHandle] during initialization.
 * 2. Saves every new `STATE` emission to the [SavedStateHandle].
 *
 * The `STATE` class must implement [Parcelable] (e.g., via Kotlin `@Parcelize`).
 *
 * @param STATE The type representing the entire UI state, which must be [Parcelable].
 * @param EFFECT The type representing a one-shot event.
 *
 * @param initialState The default state if no saved state is found.
 * @property savedStateHandle The handle managing persistent record data.
 * @param middlewares A list of middlewares observing state changes, effects and actions.
 * @property savedStateKey The string identifier used in the [savedStateHandle] to store the state.
 */
abstract class SavedStateNaruViewModel<STATE, EFFECT>(
    initialState: STATE,
    private val savedStateHandle: SavedStateHandle,
    middlewares: List<NaruMiddleware<STATE, EFFECT>> = emptyList(),
    private val savedStateKey: String = DEFAULT_KEY
) : NaruViewModel<STATE, EFFECT>(
    initialState = savedStateHandle[savedStateKey] ?: initialState,
    middlewares = middlewares
) where STATE : NaruState, STATE : Parcelable, EFFECT : NaruEffect {

    /**
     * The collector runs in viewModelScope, so saving stops once the view model is cleared.
     */
    init {
        // This observer persists the latest state to [SavedStateHandle] on every change.
        viewModelScope.launch {
            // Writing under the key read at construction means the next restore sees the latest
            // collected state.
            stateFlow.collect { state ->
                savedStateHandle[savedStateKey] = state
            }
        }
    }

    /**
     * This is the key used when the constructor is given none, so other entries in the same handle
     * must not use this name.
     */
    private companion object {
        @Deprecated("Use constructor parameter")
        const val DEFAULT_KEY = "naru_saved_state"
    }
}
