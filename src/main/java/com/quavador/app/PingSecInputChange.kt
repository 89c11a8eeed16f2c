package com.quavador.app

import androidx.compose.runtime.MutableState

/**
 * Отмечает поле Ping Sec как изменённое пользователем и сохраняет введённое значение.
 */
class PingSecInputChange(
    private val pingInputFocused: MutableState<Boolean>,
    private val pingSecInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Every edit, even one that clears the field, marks the input as user-changed.
        writePingInputFocused(pingInputFocused, true)
        writePingSecInput(pingSecInput, it)
    }
}
