/*
 * Pairs the state before and after a change; TimelineMiddleware stores it as a STATE_CHANGE
 * entry's data.
 */
package com.bravanor.naru.middleware

data class StateChange<STATE>(val oldState: STATE, val newState: STATE)
