package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class PingPeerAction(
    private val peer: PeerDto,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun run() {
        try {
            val ok = ApiClient.pingPeer(peer.id)
            // A false result is not an error: it gets its own message, separate from the catch
            // branch.
            notifyUser(scope, snackbarHostState, if (ok) "✓ «${peer.name}» онлайн!" else "«${peer.name}» не ответил (автоопрос возобновлён)")
        } catch (e: Exception) {
            // An exception without a message shows the generic fallback text.
            notifyUser(scope, snackbarHostState, e.message ?: "Ошибка пинга")
        }
    }
}
