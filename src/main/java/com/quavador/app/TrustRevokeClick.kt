/*
 * A peer callback that calls ApiClient.setTrust with false for the peer's id in a new coroutine.
 * It then reports success with the peer's name, or the error, through notifyUser.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TrustRevokeClick(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (PeerDto) -> Unit {
    override fun invoke(peer: PeerDto) {
        scope.launch {
            try {
                ApiClient.setTrust(peer.id, false)
                notifyUser(scope, snackbarHostState, "Доверие отозвано: ${peer.name}")
            } catch (e: Exception) {
                // A null exception message falls back to a generic error text.
                notifyUser(scope, snackbarHostState, e.message ?: "Ошибка")
            }
        }
    }
}
