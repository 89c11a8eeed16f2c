package com.quavador.app

internal class ClearPendingTrustAction(
    private val pendingTrustPeer: androidx.compose.runtime.MutableState<PeerDto?>
) : () -> Unit {
    /**
     * Drops the pending peer without calling setTrust, so trust stays unchanged.
     */
    override fun invoke() {
        pendingTrustPeer.value = null
    }
}
