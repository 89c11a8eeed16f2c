/*
 * Trust toggle handler that takes the peer and the requested state. Granting only stores the peer
 * in pendingTrustPeer and calls no API here. Revoking launches SetTrustAction at once, and that
 * action reports through the snackbar.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Изменение доверия: выдача доверия — через подтверждение ([pendingTrustPeer]); отзыв — сразу [SetTrustAction].
 */
internal class TrustCallback(
    private val scope: CoroutineScope,
    private val pendingTrustPeer: MutableState<PeerDto?>,
    private val snackbarHostState: SnackbarHostState,
) : (PeerDto, Boolean) -> Unit {
    override fun invoke(peer: PeerDto, trusted: Boolean) {
        if (trusted) {
            setPendingTrustPeer(pendingTrustPeer, peer)
        } else {
            scope.launch { SetTrustAction(peer, scope, snackbarHostState).run() }
        }
    }
}
