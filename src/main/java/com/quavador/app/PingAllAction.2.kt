package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PingAllAction(
    private val scope: CoroutineScope,
    private val busyPingingAll: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun run() {
        // Set before the request so the UI shows the busy state for the whole call.
        setBusyPingingAll(busyPingingAll, true)
        try {
            ApiClient.pingAll()
            notifyUser(scope, snackbarHostState, "Все заверенные устройства опрошены (счётчики сброшены)")
        } catch (e: Exception) {
            notifyUser(scope, snackbarHostState, e.message ?: "Ошибка опроса")
        } finally {
            // Runs on success, failure and cancellation, so the flag is never left true.
            setBusyPingingAll(busyPingingAll, false)
        }
    }
}
