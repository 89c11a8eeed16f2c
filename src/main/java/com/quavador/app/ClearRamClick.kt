/*
 * A no-argument click callback that asks ApiClient to clear its RAM text buffer and then passes a
 * success message to notifyUser.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClearRamClick(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // Launching in scope lets invoke return at once, while the work follows the scope's
        // lifetime.
        scope.launch {
            // Failures are swallowed; the user is only notified on success.
            runCatching {
                ApiClient.clearRam()
                notifyUser(scope, snackbarHostState, "Буфер текста в ОЗУ очищен")
            }
        }
    }
}
