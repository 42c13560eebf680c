/*
 * Runs a test body against a view model. It puts an unconfined test dispatcher in place of the
 * main dispatcher and builds a NaruTestScope on it. Nested finally blocks cancel the scope's
 * collectors and restore the main dispatcher, in that order, even if the block fails.
 */
@file:JvmName("NaruTestScopeKt")

package com.bravanor.naru.test

import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState
import com.bravanor.naru.NaruViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain

/**
 * Naru 테스트 DSL
 *
 * ViewModel을 테스트하기 위한 DSL을 제공.
 *
 * @param viewModel 테스트할 ViewModel
 * @param block 테스트 로직
 */
fun <STATE : NaruState, EFFECT : NaruEffect, VM : NaruViewModel<STATE, EFFECT>> naruTest(
    viewModel: VM,
    block: NaruTestScope<STATE, EFFECT, VM>.() -> Unit
) {
    val testDispatcher = UnconfinedTestDispatcher()

    // Code the view model launches on Dispatchers.Main now runs on the test dispatcher, eagerly.
    Dispatchers.setMain(testDispatcher)
    try {
        val testScope = TestScope(testDispatcher)
        val naruTestScope = NaruTestScope(viewModel, testScope)

        try {
            naruTestScope.block()
        } finally {
            // The collectors are cancelled while the test dispatcher is still set as main.
            naruTestScope.cleanup()
        }
    } finally {
        Dispatchers.resetMain()
    }
}
