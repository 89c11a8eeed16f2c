package com.quavador.app

/**
 * Binds one peer to the ping callback so it can serve as a no-argument handler.
 */
internal class PingPeerAction(private val onPingOne: (PeerDto) -> Unit, private val peer: PeerDto) : () -> Unit {
    override fun invoke() {
        onPingOne(peer)
    }
}
