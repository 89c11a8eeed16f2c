/*
 * Starts a subnet scan through ApiClient and reports the start or the failure in a snackbar.
 * invoke takes a flag that chooses either the full range or the trimmed text from scanRangeInput,
 * and rejects empty text with a prompt. run always scans the full range, so it suits callers
 * without an input field.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Запускает сканирование указанного IP-диапазона либо, в режиме all, всех адресов.
 */
internal class ScanRangeAction(
    private val scope: CoroutineScope,
    private val scanRangeInput: MutableState<String>,
    private val snackbarHostState: SnackbarHostState
) : (Boolean) -> Unit {
    /**
     * Supplies a fresh empty input, so invoke(false) on such an instance always hits the
     * empty-range prompt.
     */
    constructor(scope: CoroutineScope, snackbarHostState: SnackbarHostState) : this(scope, mutableStateOf(""), snackbarHostState)

    override fun invoke(allRange: Boolean) {
        val range: String
        if (allRange) {
            range = "all"
        } else {
            range = readScanRangeInput(scanRangeInput).trim()
        }

        // Whitespace-only input such as "  " trims to empty and shows the prompt without any
        // network call.
        if (range.isEmpty()) {
            scope.notifyUser(snackbarHostState, "Введите диапазон IP")
        } else {
            scope.launch {
                try {
                    ApiClient.scanRange(range)
                    scope.notifyUser(snackbarHostState, "Сканирование запущено...")
                } catch (exception: Exception) {
                    scope.notifyUser(
                        snackbarHostState,
                        exception.message ?: "Ошибка запуска сканера"
                    )
                }
            }
        }
    }

    suspend fun run() {
        // A failure shows its message, as in invoke.
        runCatching {
            ApiClient.scanRange("all")
            notifyUser(scope, snackbarHostState, "Сканирование всей подсети запущено...")
        }.onFailure { notifyUser(scope, snackbarHostState, it.message ?: "Ошибка запуска сканера") }
    }
}
