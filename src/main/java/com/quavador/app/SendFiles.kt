/*
 * Uploads the given URIs one after another to one target through ApiClient and reports progress
 * and outcome in snackbars. The busy flag covers the whole run and is reset in finally, even on
 * cancellation. The first failing file stops the loop.
 */
package com.quavador.app

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendFiles(
    uris: List<Uri>,
    context: Context,
    targetId: String,
    busySendingFile: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    busySendingFile.value = true
    try {
        var sent = 0
        try {
            for ((idx, uri) in uris.withIndex()) {
                if (uris.size > 1) {
                    notifyUser(scope, snackbarHostState, "Отправка файла ${idx + 1} из ${uris.size}...")
                }
                ApiClient.sendFileStream(context.contentResolver, targetId, uri)
                sent++
            }
            val msg = if (uris.size == 1) "✓ Файл успешно передан" else "✓ Все файлы переданы ($sent шт.)"
            notifyUser(scope, snackbarHostState, msg)
        } catch (e: Exception) {
            // sent counts the files finished before the failure. For example, failing on the third
            // of five files reports 2/5.
            notifyUser(scope, snackbarHostState, "Ошибка (передано $sent/${uris.size}): ${e.message}")
        }
    } finally {
        busySendingFile.value = false
    }
}
