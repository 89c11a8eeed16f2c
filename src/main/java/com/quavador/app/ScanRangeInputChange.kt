package com.quavador.app

import androidx.compose.runtime.MutableState

/**
 * Сохраняет IP-диапазон, введённый пользователем перед сканированием подсети.
 */
class ScanRangeInputChange(
    private val scanRangeInput: MutableState<String>
) : (String) -> Unit {
    /**
     * Stores raw text; trimming and the empty check happen in ScanRangeAction.
     */
    override fun invoke(it: String) {
        writeScanRangeInput(scanRangeInput, it)
    }
}
