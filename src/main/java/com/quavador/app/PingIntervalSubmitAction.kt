/*
 * Validates the ping interval typed into the text state and, if it falls in range, sends it to
 * ApiClient in a coroutine. The result or the error is shown in a snackbar.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Разбирает интервал опроса из [pingSecInput] (допустимо 10–30 с) и сохраняет его через [ApiClient]. */
internal class PingIntervalSubmitAction(
    private val scope: CoroutineScope,
    private val pingSecInput: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val pingInputFocused: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Empty or non-numeric text gives null; for example "25" passes, while "abc" and "5" fail.
        val sec = pingSecInput.value.toIntOrNull()
        if (sec != null && sec in 10..30) {
            scope.launch {
                try {
                    ApiClient.setPingInterval(sec)
                    // Reached only after the server call succeeds, so a failed save leaves
                    // pingInputFocused unchanged.
                    pingInputFocused.value = false
                    notifyUser(scope, snackbarHostState, "Интервал опроса: $sec с")
                } catch (e: Exception) {
                    notifyUser(scope, snackbarHostState,
                        e.message ?: "Ошибка сохранения")
                }
            }
        } else {
            // Out-of-range input is rejected synchronously, and ApiClient is never called.
            notifyUser(scope, snackbarHostState, "Интервал должен быть от 10 до 30 секунд")
        }
    }
}
