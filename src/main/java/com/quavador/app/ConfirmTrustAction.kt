/*
 * Callable that confirms trust in one peer. It launches a coroutine that asks ApiClient to mark
 * the peer trusted, then shows a snackbar with success or the error.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmTrustAction(
    private val peer: PeerDto,
    private val scope: CoroutineScope,
    private val pendingTrustPeer: MutableState<PeerDto?>,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // The state is cleared synchronously, so it does not wait on the network call's result.
        pendingTrustPeer.value = null
        scope.launch {
            try {
                ApiClient.setTrust(peer.id, true)
                notifyUser(scope, snackbarHostState, "✓ Устройство «${peer.name}» заверено")
            } catch (e: Exception) {
                notifyUser(scope, snackbarHostState, e.message ?: "Ошибка заверения")
            }
        }
    }
}
