/*
 * Checks that a recipient is selected and that the text is not blank. It then sends the text
 * through ApiClient in a coroutine and reports each outcome in a snackbar.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Проверяет выбранного получателя и текст, затем отправляет текст через ApiClient.
 */
class SendTextAction(
    private val selectedPeerId: MutableState<String>,
    private val textToSend: MutableState<String>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // The recipient is checked before the text, so when both are missing only the recipient
        // message appears.
        if (readSelectedPeerId(selectedPeerId).isBlank()) {
            scope.notifyUser(snackbarHostState, "Выберите активного получателя")
        } else if (readTextToSend(textToSend).isBlank()) {
            scope.notifyUser(snackbarHostState, "Введите текст для отправки")
        } else {
            scope.launch {
                try {
                    // Both values are read again inside the coroutine, so they reflect state at
                    // send time rather than at the earlier check.
                    ApiClient.sendText(readSelectedPeerId(selectedPeerId), readTextToSend(textToSend))
                    // Cleared only on success, so text that failed to send stays in the field for
                    // a retry.
                    writeTextToSend(textToSend, "")
                    scope.notifyUser(snackbarHostState, "✓ Текст доставлен в ОЗУ получателя")
                } catch (exception: Exception) {
                    // Shows the exception message when there is one, otherwise a generic error.
                    scope.notifyUser(
                        snackbarHostState,
                        exception.message ?: "Ошибка отправки текста"
                    )
                }
            }
        }
    }
}
