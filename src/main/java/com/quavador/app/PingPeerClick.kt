/*
 * A peer callback that pings the peer by id through ApiClient in a new coroutine. It reports the
 * outcome, or any exception, through notifyUser.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PingPeerClick(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (PeerDto) -> Unit {
    override fun invoke(peer: PeerDto) {
        scope.launch {
            try {
                val ok = ApiClient.pingPeer(peer.id)
                // A true result yields an online message with the peer's name, and false yields an
                // offline one.
                val msg = if (ok) {
                    "✓ «${peer.name}» снова онлайн!"
                } else {
                    "«${peer.name}» оффлайн (автоопрос возобновлён на 5 попыток)"
                }
                notifyUser(scope, snackbarHostState, msg)
            } catch (e: Exception) {
                // A null exception message falls back to a fixed ping-error text.
                notifyUser(scope, snackbarHostState, e.message ?: "Ошибка пинга")
            }
        }
    }
}
