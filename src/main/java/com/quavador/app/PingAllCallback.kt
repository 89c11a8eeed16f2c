/*
 * A no-argument click handler that, on each call, launches a coroutine in the given scope running
 * PingAllAction with the shared busy flag and snackbar host; overlapping taps start separate
 * coroutines.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * «Опросить все» устройства: занимаем [busyPingingAll], запускаем ping-all, всегда сбрасываем флаг.
 */
internal class PingAllCallback(
    private val scope: CoroutineScope,
    private val busyPingingAll: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch { PingAllAction(scope, busyPingingAll, snackbarHostState).run() }
    }
}
