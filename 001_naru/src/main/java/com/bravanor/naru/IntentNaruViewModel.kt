/*
 * Turns UI intents into actions on the base view model by giving every intent a name and running
 * the subclass's handleIntent as the action body. dispatch derives that name from the intent's
 * runtime class and hands a block to the inherited action method, which starts the coroutine
 * through the shared store. Inside the block, handleIntent runs with the ActionScope as its
 * receiver, so it updates state and emits effects exactly as a direct action would. Each dispatch
 * call starts its own action and returns that action's Job, which lets the caller wait for or
 * cancel one intent.
 */
package com.bravanor.naru

import com.bravanor.naru.middleware.NaruMiddleware

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 의도(Intent) 패턴을 지원하는 뷰 모델을 위한 추상 클래스입니다.
 *
 * 액션을 직접 디스패치하는 대신 UI 의도를 나타내는 의도를 디스패치할 수 있으며,
 * 이러한 의도는 구현된 handleIntent 메서드를 통해 처리됩니다.
 *
 * 사용법:
 * ```
 * sealed class LoginIntent {
 *     data class Login(val username: String, val password: String) : LoginIntent()
 *     data class TogglePasswordVisibility(val visible: Boolean) : LoginIntent()
 * }
 *
 * sealed class LoginEffect : NaruEffect() {
 *     data class ShowToast(val message: String) : LoginEffect()
 *     data class NavigateToHome(val userId: String) : LoginEffect()
 * }
 *
 * class LoginViewModel(
 *     private val authRepository: AuthRepository
 * ) : IntentNaruViewModel<LoginState, LoginIntent, LoginEffect>(
 *     initialState = LoginState()
 * ) {
 *     override suspend fun ActionScope<LoginState, LoginEffect>.handleIntent(
 *         intent: LoginIntent
 *     ) {
 *         when (intent) {
 *             is LoginIntent.Login -> {
 *                 updateState { copy(isLoading = true) }
 *                 try {
 *                     val user = authRepository.login(intent.username, intent.password)
 *                     emitEffect(LoginEffect.NavigateToHome(user.id))
 *                 } catch (e: Exception) {
 *                     emitEffect(LoginEffect.ShowToast("로그인에 실패했습니다"))
 *                 } finally {
 *                     updateState { copy(isLoading = false) }
 *                 }
 *             }
 *             is LoginIntent.TogglePasswordVisibility -> {
 *                 updateState { copy(isPasswordVisible = intent.visible) }
 *             }
 *         }
 *     }
 * }
 * ```
 *
 * @param STATE 상태 클래스의 타입으로, NaruState를 구현해야 합니다.
 * @param INTENT 의도 클래스의 타입으로, 보통 sealed class입니다.
 * @param EFFECT 부작용 클래스의 타입으로, NaruEffect를 확장합니다.
 * @param initialState 초기 상태값
 * @param middlewares 적용할 미들웨어 리스트
 * @param scope 액션 디스패치에 사용할 코루틴 스코프
 */
abstract class IntentNaruViewModel<STATE : NaruState, INTENT : Any, EFFECT : NaruEffect>(
    initialState: STATE,
    middlewares: List<NaruMiddleware<STATE, EFFECT>> = emptyList(),
    scope: CoroutineScope? = null
) : NaruViewModel<STATE, EFFECT>(initialState, middlewares, scope) {

    /**
     * 주어진 의도를 처리하는 새로운 코루틴을 시작합니다.
     *
     * @param intent 처리할 UI 의도
     * @return 시작된 코루틴의 Job 객체
     */
    fun dispatch(intent: INTENT): Job {
        // The name comes from the runtime class, so LoginIntent.Login gives "Login" without the
        // outer sealed class. simpleName is null for anonymous objects, and in that case every
        // such intent shares the "UnknownIntent" label.
        val actionName = intent::class.simpleName ?: "UnknownIntent"
        // The name reaches the store together with the block, where middleware and debugging can
        // see it. The Job returned here is the one that store.action created.
        return action(actionName) {
            // handleIntent is an extension on ActionScope, so this call binds it to the scope that
            // action supplies as the block's receiver.
            handleIntent(intent)
        }
    }
    
    /**
     * 의도를 처리하는 추상 메서드입니다.
     * 
     * 이 메서드를 구현하여 각 의도 타입에 따른 비즈니스 로직을 정의해야 합니다.
     * 
     * @receiver 상태 업데이트와 효과 발행을 위한 액션 스코프
     * @param intent 처리할 UI 의도
     */
    protected abstract suspend fun ActionScope<STATE, EFFECT>.handleIntent(intent: INTENT)
}
