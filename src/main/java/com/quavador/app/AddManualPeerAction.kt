/*
 * Parses the manual peer field into a host and a port and asks ApiClient, inside a coroutine, to
 * add that peer. On success it clears the field and shows a confirmation snackbar; on failure it
 * shows the exception text.
 */
package com.quavador.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Пытается добавить узел по IP или IP:port; без порта или с неверным портом передаётся 0.
 */
class AddManualPeerAction(
    private val scope: CoroutineScope,
    private val manualIpInput: MutableState<String>,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // Trimmed once and captured before the launch, so edits made to the field while the
        // coroutine runs do not change the address being added.
        val raw: String = readManualIpInput(manualIpInput).trim()

        // Blank or whitespace-only input returns without any message.
        if (raw.isEmpty()) {
            return
        } else {
            scope.launch {
                try {
                    val separator: Int = raw.lastIndexOf(':')

                    val host: String
                    val port: Int
                    if (separator > 0) {
                        host = raw.substring(0, separator)
                    } else {
                        host = raw
                    }
                    if (separator > 0) {
                        // Port text that is not a number, such as "abc", becomes 0.
                        port = raw.substring(separator + 1).toIntOrNull() ?: 0
                    } else {
                        port = 0
                    }

                    ApiClient.addManualPeer(host, port)
                    // Cleared only after addManualPeer returns without throwing, so input that
                    // failed stays in the field for correction.
                    writeManualIpInput(manualIpInput, "")
                    scope.notifyUser(
                        snackbarHostState,
                        "Узел найден. Сверьте код и заверьте устройство."
                    )
                } catch (exception: Exception) {
                    scope.notifyUser(
                        snackbarHostState,
                        exception.message ?: "Узел недоступен"
                    )
                }
            }
        }
    }
}
