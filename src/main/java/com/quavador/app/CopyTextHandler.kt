/*
 * A string callback that puts the given text on the system clipboard as plain text and then passes
 * a confirmation message to notifyUser.
 */
package com.quavador.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

class CopyTextHandler(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(txt: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.setPrimaryClip(ClipData.newPlainText("quavador_text", txt))
        notifyUser(scope, snackbarHostState, "Скопировано в буфер обмена")
    }
}
