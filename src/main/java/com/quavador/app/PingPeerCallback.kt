/*
 * Each call launches a coroutine running PingPeerAction built with scope and snackbar host, the
 * form whose run needs both non-null.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Пинг одного устройства.
 */
internal class PingPeerCallback(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (PeerDto) -> Unit {
    override fun invoke(peer: PeerDto) {
        scope.launch { PingPeerAction(peer, scope, snackbarHostState).run() }
    }
}
