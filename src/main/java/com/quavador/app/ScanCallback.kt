/*
 * Click handler that switches to tab 0 and then launches a whole-subnet scan.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Переход на первую вкладку + запуск полного сканирования подсети.
 */
internal class ScanCallback(
    private val scope: CoroutineScope,
    private val currentTab: MutableIntState,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        setCurrentTab(currentTab, 0)
        // The two-argument ScanRangeAction gets an empty input, but run ignores it and always
        // scans "all".
        scope.launch { ScanRangeAction(scope, snackbarHostState).run() }
    }
}
