/*
 * Revokes trust for one peer by calling ApiClient.setTrust with false, then shows a snackbar
 * naming the peer, or the exception's message, with a short fallback when it has none.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/**
 * Отзыв доверия у устройства; результат или ошибку показываем в SnackBar.
 */
internal class SetTrustAction(
    private val peer: PeerDto,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun run() {
        try {
            ApiClient.setTrust(peer.id, false)
            notifyUser(scope, snackbarHostState, "Доверие отозвано: ${peer.name}")
        } catch (e: Exception) {
            notifyUser(scope, snackbarHostState, e.message ?: "Ошибка")
        }
    }
}
