/*
 * Callback that records the chosen peer id into shared Compose state, replacing any previous
 * selection.
 */
package com.quavador.app

import androidx.compose.runtime.MutableState

/** Запоминает выбранный пир в [selectedPeerId]. */
internal class PeerSelectionHandler(
    private val selectedPeerId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(peerId: String) {
        selectedPeerId.value = peerId
    }
}
