/*
 * A string callback that writes each new value into the given MutableState.
 */
package com.quavador.app

import androidx.compose.runtime.MutableState

class TextToSendUpdate(
    private val textToSend: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        textToSend.value = value
    }
}
