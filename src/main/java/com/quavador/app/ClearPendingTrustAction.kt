/*
 * Callable that dismisses a pending trust confirmation by setting the shared peer state to null.
 */
package com.quavador.app

import androidx.compose.runtime.MutableState

internal class ClearPendingTrustAction(
    private val pendingTrustPeer: MutableState<PeerDto?>
) : () -> Unit {
    override fun invoke() {
        pendingTrustPeer.value = null
    }
}
