/*
 * Checked-change callback that revokes its peer, ignoring the new checked value.
 */
package com.quavador.app

internal class RevokePeerAction(private val onRevoke: (PeerDto) -> Unit, private val peer: PeerDto) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onRevoke(peer)
    }
}
