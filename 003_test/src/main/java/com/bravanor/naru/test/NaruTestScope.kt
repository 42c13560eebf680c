/*
 * Wraps a view model for a test. It collects its emitted effects and every state it passes through
 * into lists, and offers assertions over those lists and the current state. Both collectors start
 * when the scope is built. They run on an unconfined test dispatcher, so emissions are recorded as
 * they happen, without the test advancing time. The clear methods let a test check one step at a
 * time. cleanup() must run at the end to stop both collectors.
 */
package com.bravanor.naru.test

import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState
import com.bravanor.naru.NaruViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher

/**
 * Naru 테스트를 위한 Scope
 *
 * ViewModel을 테스트할 때 State와 Effect를 검증하기 위한 헬퍼 메서드 제공.
 */
class NaruTestScope<STATE : NaruState, EFFECT : NaruEffect, VM : NaruViewModel<STATE, EFFECT>>(
    val viewModel: VM,
    private val testScope: TestScope
) {
    /**
     * 수집된 Effect 리스트 (public for inline functions)
     */
    @PublishedApi
    internal val collectedEffects = mutableListOf<EFFECT>()

    /**
     * 수집된 State 히스토리
     */
    private val _stateHistory = mutableListOf<STATE>()

    /**
     * 수집된 State 히스토리
     */
    val stateHistory: List<STATE> get() = _stateHistory.toList()

    /**
     * Launched eagerly on an unconfined dispatcher, so collection is active before any test block
     * runs.
     */
    private val effectCollectJob: Job = testScope.launch(UnconfinedTestDispatcher()) {
        viewModel.effectFlow.collect { effect ->
            collectedEffects.add(effect)
        }
    }

    /**
     * StateFlow hands a new collector its current value first, so the history begins with the
     * state at construction. Equal consecutive states are not delivered twice.
     */
    private val stateCollectJob: Job = testScope.launch(UnconfinedTestDispatcher()) {
        viewModel.stateFlow.collect { state ->
            _stateHistory.add(state)
        }
    }

    /**
     * 현재 State 접근
     */
    fun getState(): STATE = viewModel.stateFlow.value

    /**
     * 수집된 Effect 접근
     */
    fun getEffects(): List<EFFECT> = collectedEffects.toList()

    // ========== State Assertions ==========

    /**
     * 현재 State가 예상과 일치하는지 확인
     */
    fun assertState(predicate: (STATE) -> Boolean) {
        val currentState = viewModel.stateFlow.value
        assert(predicate(currentState)) {
            "State assertion failed. Current state: $currentState"
        }
    }

    /**
     * 현재 State가 특정 값과 일치하는지 확인
     */
    fun assertStateEquals(expected: STATE) {
        val currentState = viewModel.stateFlow.value
        assert(currentState == expected) {
            "Expected state: $expected, but was: $currentState"
        }
    }

    /**
     * State 히스토리가 예상 시퀀스와 일치하는지 확인
     */
    fun assertStates(vararg expected: STATE) {
        val expectedList = expected.toList()
        // The comparison covers the whole history, including the initial state. For example, a
        // view model that starts at A and moves to B passes assertStates(A, B) but fails
        // assertStates(B).
        assert(_stateHistory == expectedList) {
            "Expected states: $expectedList, but was: $_stateHistory"
        }
    }

    /**
     * State 히스토리에 특정 전환이 있는지 확인
     */
    fun assertStateTransition(from: STATE, to: STATE) {
        // Pairs each state with the next one. A history [A, B, C] gives (A,B) and (B,C), so
        // from=A, to=C is not found.
        val transitions = _stateHistory.zipWithNext()
        val found = transitions.any { (prevState, nextState) ->
            prevState == from && nextState == to
        }
        assert(found) {
            "State transition $from -> $to not found in history: $_stateHistory"
        }
    }

    /**
     * State 히스토리 초기화
     */
    fun clearStateHistory() {
        // The current state is not re-added here. The history refills only when the state next
        // changes.
        _stateHistory.clear()
    }

    // ========== Effect Assertions ==========

    /**
     * Effect가 발행되지 않았는지 확인
     */
    fun assertNoEffects() {
        assert(collectedEffects.isEmpty()) {
            "Expected no effects, but found: $collectedEffects"
        }
    }

    /**
     * 특정 Effect가 발행되었는지 확인
     */
    inline fun <reified T : EFFECT> assertEffect(
        predicate: (T) -> Boolean = { true }
    ) {
        // Only the most recent effect is checked. With no effects, the value is null and the type
        // check fails.
        val effect = collectedEffects.lastOrNull()
        assert(effect is T) {
            "Expected effect of type ${T::class.simpleName}, but got: $effect"
        }
        // The type check above passed, so this cast reaches the predicate with the effect as T.
        assert(predicate(effect as T)) {
            "Effect assertion failed. Effect: $effect"
        }
    }

    /**
     * 특정 수의 Effect가 발행되었는지 확인
     */
    fun assertEffectCount(count: Int) {
        assert(collectedEffects.size == count) {
            "Expected $count effects, but got ${collectedEffects.size}: $collectedEffects"
        }
    }

    /**
     * Effect 시퀀스가 예상과 일치하는지 확인
     */
    fun assertEffects(vararg expected: EFFECT) {
        val expectedList = expected.toList()
        assert(collectedEffects == expectedList) {
            "Expected effects: $expectedList, but was: $collectedEffects"
        }
    }

    /**
     * Effect 시퀀스 검증
     */
    fun assertEffectSequence(vararg predicates: (EFFECT) -> Boolean) {
        // The count must match first so that indexing collectedEffects for each predicate stays in
        // range.
        assert(collectedEffects.size == predicates.size) {
            "Expected ${predicates.size} effects, but got ${collectedEffects.size}: $collectedEffects"
        }

        predicates.forEachIndexed { index, predicate ->
            assert(predicate(collectedEffects[index])) {
                "Effect at index $index did not match predicate. Effect: ${collectedEffects[index]}"
            }
        }
    }

    /**
     * Effect 초기화
     */
    fun clearEffects() {
        collectedEffects.clear()
    }

    /**
     * Called from naruTest's finally block, so the collectors stop even when the test body throws.
     */
    internal fun cleanup() {
        effectCollectJob.cancel()
        stateCollectJob.cancel()
    }
}
