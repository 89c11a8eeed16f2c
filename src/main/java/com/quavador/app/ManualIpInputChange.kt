package com.quavador.app

import androidx.compose.runtime.MutableState

/**
 * Обновляет текстовое поле ручного добавления узла по адресу или порту.
 */
class ManualIpInputChange(
    private val manualIpInput: MutableState<String>
) : (String) -> Unit {
    /**
     * Passes every edit through unchanged; trimming happens only when the action runs.
     */
    override fun invoke(it: String) {
        writeManualIpInput(manualIpInput, it)
    }
}
