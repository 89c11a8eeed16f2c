/*
 * Pings one peer through ApiClient and reports the result in a snackbar, or, when built with the
 * secondary constructor, only forwards the peer to a callback.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class PingPeerAction(
    private val peer: PeerDto,
    private val scope: CoroutineScope?,
    private val snackbarHostState: SnackbarHostState?,
    private val onPingOne: (PeerDto) -> Unit = {},
) : () -> Unit {
    // Scope and host stay null here, so run would throw on its non-null assertions; such instances
    // serve only invoke.
    constructor(onPingOne: (PeerDto) -> Unit, peer: PeerDto) : this(peer, null, null, onPingOne)

    override fun invoke() {
        onPingOne(peer)
    }

    suspend fun run() {
        val scope = scope!!
        val snackbarHostState = snackbarHostState!!
        try {
            val ok = ApiClient.pingPeer(peer.id)
            notifyUser(scope, snackbarHostState, if (ok) "✓ «${peer.name}» онлайн!" else "«${peer.name}» не ответил (автоопрос возобновлён)")
        } catch (e: Exception) {
            notifyUser(scope, snackbarHostState, e.message ?: "Ошибка пинга")
        }
    }
}
