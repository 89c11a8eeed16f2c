/*
 * A media-item callback that calls saveFileToDownloads in a new coroutine. It reports success with
 * the filename, or failure with the exception message, through notifyUser.
 */
package com.quavador.app

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SaveMediaClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState
) : (MediaDto) -> Unit {
    override fun invoke(item: MediaDto) {
        scope.launch {
            try {
                saveFileToDownloads(context, item)
                // This runs only if saveFileToDownloads returns without throwing.
                notifyUser(scope, snackbarHostState, "✓ Сохранено в Загрузки: ${item.filename}")
            } catch (e: Exception) {
                notifyUser(scope, snackbarHostState, "Ошибка сохранения: ${e.message}")
            }
        }
    }
}
