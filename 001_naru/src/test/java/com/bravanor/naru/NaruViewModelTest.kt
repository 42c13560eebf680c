/*
 * Robolectric tests for the view model layer. They check that actions update both the state flow
 * and `state`, that emitted effects reach live collectors, and that `dispatch` runs `handleIntent`
 * as an action whose name middleware sees. They also check that a failed action goes to an
 * overridden `onActionError` or is rethrown into the scope. Each test starts work and then calls
 * `idle()` before asserting, because the work is queued on the main looper until it is drained.
 */
package com.bravanor.naru

import android.os.Looper
import com.bravanor.naru.middleware.NaruMiddleware
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NaruViewModelTest {
    data class Counter(val count: Int = 0) : NaruState
    data class Toast(val text: String) : NaruEffect()

    sealed class CounterIntent {
        object Increment : CounterIntent()
    }

    /**
     * `handleIntent` ignores which intent arrived and always adds one. After two dispatches of any
     * kind, the count must be 2.
     */
    class CounterViewModel(middlewares: List<NaruMiddleware<Counter, NaruEffect.None>>) :
        SimpleIntentNaruViewModel<Counter, Any>(Counter(), middlewares) {
        override suspend fun ActionScope<Counter, NaruEffect.None>.handleIntent(intent: Any) {
            updateState { copy(count = count + 1) }
        }
    }

    /**
     * With `scope` left null the view model uses its own scope. The error test passes in a scope
     * so that a rethrown failure can be caught.
     */
    class ToastViewModel(scope: CoroutineScope? = null) : NaruViewModel<Counter, Toast>(Counter(), scope = scope) {
        val errors = mutableListOf<Throwable>()
        var handleErrors = false

        fun toast(text: String) = action { emitEffect(Toast(text)) }
        fun fail(error: Throwable) = action { throw error }

        /**
         * When `handleErrors` is false the failure goes to the base implementation. The test
         * expects that path to end in the scope's `CoroutineExceptionHandler`.
         */
        override fun onActionError(throwable: Throwable) {
            if (handleErrors) errors += throwable else super.onActionError(throwable)
        }
    }

    /**
     * Runs everything queued on the main looper, so launched actions and collectors finish before
     * the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun actionUpdatesStateFlowAndState() {
        val viewModel = object : SimpleNaruViewModel<Counter>(Counter()) {
            fun increment() = action { updateState { copy(count = count + 1) } }
            fun current() = state
        }

        viewModel.increment()
        idle()

        assertEquals(Counter(1), viewModel.stateFlow.value)
        assertEquals(Counter(1), viewModel.current())
    }

    @Test
    fun emittedEffectReachesEffectFlowCollectors() {
        val viewModel = ToastViewModel()
        val received = mutableListOf<Toast>()
        // The collector is launched and the looper idled before `toast` runs. Effects are not
        // replayed, so an effect emitted before subscription would be missed.
        val collector = CoroutineScope(Dispatchers.Main).launch { viewModel.effectFlow.collect { received += it } }
        idle()

        viewModel.toast("saved")
        idle()

        assertEquals(listOf(Toast("saved")), received)
        collector.cancel()
    }

    @Test
    fun dispatchRunsHandleIntentAsActionNamedAfterIntentClass() {
        val names = mutableListOf<String?>()
        val viewModel = CounterViewModel(listOf(object : NaruMiddleware<Counter, NaruEffect.None> {
            override fun onActionStart(actionName: String?) { names += actionName }
        }))

        val job = viewModel.dispatch(CounterIntent.Increment)
        // An anonymous object is expected to produce the action name "UnknownIntent", while
        // `Increment` produces its class name.
        viewModel.dispatch(object {})
        idle()

        // The job returned by `dispatch` is the action's job, so it is complete once the looper is
        // idle.
        assertTrue(job.isCompleted)
        assertEquals(Counter(2), viewModel.stateFlow.value)
        assertEquals(listOf("Increment", "UnknownIntent"), names)
    }

    @Test
    fun actionErrorsReachOverriddenHandlerOrAreRethrown() {
        val boom = IllegalStateException("boom")
        val handling = ToastViewModel().apply { handleErrors = true }
        handling.fail(boom)
        idle()
        assertEquals(listOf(boom), handling.errors)

        var uncaught: Throwable? = null
        // `SupervisorJob` keeps the failing child from cancelling the scope. The handler captures
        // the exception that the action rethrows because no handler was set.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, t -> uncaught = t })
        ToastViewModel(scope).fail(boom)
        idle()
        assertSame(boom, uncaught)
    }
}
