/*
 * Runs a manual ping of every peer through ApiClient.pingAll and reports the outcome, or the
 * exception message, in a snackbar. The busy flag is raised before the call and lowered
 * afterwards. invoke starts this work in a new coroutine on the stored scope and returns at once.
 * run does the same work in the caller's coroutine and suspends until it ends.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ручной опрос всех пиров через [ApiClient.pingAll]; пока он идёт, [busyPingingAll] равен true. */
internal class PingAllAction(
    private val scope: CoroutineScope,
    private val busyPingingAll: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Launching here lets invoke serve as a plain click callback that returns immediately.
        scope.launch {
            busyPingingAll.value = true
            try {
                ApiClient.pingAll()
                notifyUser(scope, snackbarHostState,
                    "Ручной опрос выполнен (счётчики попыток сброшены)")
            } catch (e: Exception) {
                notifyUser(scope, snackbarHostState, e.message ?: "Ошибка опроса")
            } finally {
                // Reset in finally so the flag drops after a failed ping as well as a successful
                // one.
                busyPingingAll.value = false
            }
        }
    }

    /**
     * Suspend variant, callable only from a coroutine; its success message differs from invoke's.
     */
    suspend fun run() {
        setBusyPingingAll(busyPingingAll, true)
        try {
            ApiClient.pingAll()
            notifyUser(scope, snackbarHostState, "Все заверенные устройства опрошены (счётчики сброшены)")
        } catch (e: Exception) {
            notifyUser(scope, snackbarHostState, e.message ?: "Ошибка опроса")
        } finally {
            setBusyPingingAll(busyPingingAll, false)
        }
    }
}
