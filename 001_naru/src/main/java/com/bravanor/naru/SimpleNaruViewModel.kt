package com.bravanor.naru

import com.bravanor.naru.middleware.NaruMiddleware

import kotlinx.coroutines.CoroutineScope

/**
 * 일회성 공통 효과를 사용하지 않는 단순화된 뷰 모델.
 *
 * 일회성 이벤트 처리가 필요하지 않은 대부분의 간단한 사용 사례에 적합합니다.
 * NaruEffect.None을 내부적으로 사용하므로 명시적인 효과 타입을 지정할 필요가 없습니다.
 *
 * @param STATE 상태 클래스 타입으로, NaruState를 구현해야 함
 * @param initialState 초기 상태값
 * @param middlewares 적용할 미들웨어 목록
 * @param scope 사용할 코루틴 scope, 없으면 viewModelScope를 사용
 */
abstract class SimpleNaruViewModel<STATE : NaruState>(
    initialState: STATE,
    middlewares: List<NaruMiddleware<STATE, NaruEffect.None>> = emptyList(),
    scope: CoroutineScope? = null
) : NaruViewModel<STATE, NaruEffect.None>(initialState, middlewares, scope)
