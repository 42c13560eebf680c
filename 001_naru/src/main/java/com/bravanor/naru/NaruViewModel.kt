/*
 * Wraps a NaruStore in an Android ViewModel, so the store owns state, effects and action execution
 * while this class only exposes them. stateFlow, effectFlow and state are getters that read
 * through to the store on every access. Subclasses change state only through the protected action
 * method, and UI code only observes it. Exceptions thrown inside an action go back to
 * onActionError through the callback that the store receives at construction.
 */
package com.bravanor.naru

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bravanor.naru.middleware.NaruMiddleware

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * 상태 관리 뷰 모델 추상 클래스.
 *
 * 상태 관리, 액션 디스패칭, 효과 처리, 미들웨어 지원 기능을 제공합니다.
 *
 * 기본 사용법:
 * ```
 * class CounterViewModel : SimpleNaruViewModel<CounterState>(
 *     initialState = CounterState(count = 0)
 * ) {
 *     fun increment() {
 *         action {
 *             updateState { copy(count = count + 1) }
 *         }
 *     }
 * }
 * ```
 *
 * 의도(Intent) 패턴 사용법:
 * ```
 * class CounterViewModel : SimpleIntentNaruViewModel<CounterState, CounterIntent>(
 *     initialState = CounterState(count = 0)
 * ) {
 *     override suspend fun ActionScope<CounterState, NaruEffect.None>.handleIntent(intent: CounterIntent) {
 *         when (intent) {
 *             is CounterIntent.Increment -> updateState { copy(count = count + 1) }
 *             is CounterIntent.Decrement -> updateState { copy(count = count - 1) }
 *         }
 *     }
 * }
 * ```
 *
 * @param STATE 상태 클래스 타입으로, NaruState를 구현해야 함
 * @param EFFECT 효과 클래스 타입으로, NaruEffect를 확장
 * @param initialState 초기 상태값
 * @param middlewares 적용할 미들웨어 목록
 * @param scope 사용할 코루틴 scope, 없으면 viewModelScope를 사용
 */
abstract class NaruViewModel<STATE : NaruState, EFFECT : NaruEffect>(
    initialState: STATE,
    middlewares: List<NaruMiddleware<STATE, EFFECT>> = emptyList(),
    scope: CoroutineScope? = null
) : ViewModel() {
    /**
     * The store is created during construction, so it exists before any subclass code can call
     * action. Without an explicit scope it uses viewModelScope, whose coroutines are cancelled
     * when the ViewModel is cleared.
     */
    private val store = NaruStore(
        initialState,
        scope ?: viewModelScope,
        { onActionError(it) },
        middlewares
    )

    /**
     * UI가 구독할 수 있는 현재 상태 스트림
     */
    val stateFlow: StateFlow<STATE> get() = store.getStateFlow()

    /**
     * UI가 구독할 수 있는 일회성 공통 효과 스트림
     */
    val effectFlow: Flow<EFFECT> get() = store.getEffectFlow()

    /**
     * 현재 상태 값에 대한 편리한 접근자
     */
    protected val state: STATE get() = store.getState()

    /**
     * 액션 내부의 처리되지 않은 예외를 처리합니다.
     * 이 메서드를 재정의해서 액션의 예외 처리를 커스텀 할 수 있습니다.
     *
     * @param throwable 액션 내부에서 발생한 예외
     */
    protected open fun onActionError(throwable: Throwable) {
        // By default the failure is rethrown rather than swallowed, so it stays visible. A
        // subclass that wants to log the error or recover from it overrides this method without
        // calling super.
        throw throwable
    }

    /**
     * 상태 업데이트 및 효과 발생 작업을 수행하기 위한 코루틴을 시작합니다.
     *
     * @param name 디버깅 및 미들웨어 처리를 위한 선택적 액션 이름
     * @param block ActionScope 수신자가 있는 액션 구현
     * @return 시작된 코루틴의 Job 객체
     */
    protected fun action(
        name: String? = null,
        block: suspend ActionScope<STATE, EFFECT>.() -> Unit
    ): Job = store.action(name, block)
}
