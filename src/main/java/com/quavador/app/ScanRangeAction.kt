package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ScanRangeAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun run() {
        // Failures are dropped silently. A message appears only if scanRange returns normally.
        runCatching {
            ApiClient.scanRange("all")
            notifyUser(scope, snackbarHostState, "Сканирование всей подсети запущено...")
        }
    }
}
