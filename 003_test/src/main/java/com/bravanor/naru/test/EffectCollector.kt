/*
 * Records every effect a view model emits into a list so a test can read it later. Collection
 * starts as soon as the object is built and keeps going until cancel() stops it. clear() empties
 * the list but leaves collection running.
 */
package com.bravanor.naru.test

import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState
import com.bravanor.naru.NaruViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher

/**
 * Effect 수집을 위한 헬퍼 클래스
 *
 * ViewModel의 Effect를 백그라운드에서 수집.
 */
class EffectCollector<EFFECT : NaruEffect>(
    viewModel: NaruViewModel<*, EFFECT>,
    scope: CoroutineScope
) {
    private val _effects = mutableListOf<EFFECT>()

    /**
     * 수집된 Effect 목록
     */
    val effects: List<EFFECT> get() = _effects.toList()

    /**
     * The unconfined test dispatcher starts the collector at once, inside the constructor. Effects
     * emitted right after construction are therefore already captured.
     */
    private val job = scope.launch(UnconfinedTestDispatcher()) {
        viewModel.effectFlow.collect { effect ->
            _effects.add(effect)
        }
    }

    /**
     * 수집 중지
     */
    fun cancel() {
        job.cancel()
    }

    /**
     * 수집된 Effect 초기화
     */
    fun clear() {
        _effects.clear()
    }
}
