/*
 * A media-item callback that opens a saved file in another app. It turns the file path into a
 * content URI through FileProvider, builds a view intent and shows a chooser titled with the
 * filename. Any exception becomes a notifyUser message.
 */
package com.quavador.app

import android.content.Context
import android.content.Intent

import androidx.compose.material3.SnackbarHostState
import androidx.core.content.FileProvider

import java.io.File

import kotlinx.coroutines.CoroutineScope

class OpenMediaHandler(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (MediaDto) -> Unit {
    override fun invoke(item: MediaDto) {
        try {
            val file = File(item.savedPath)
            // The authority is the package name plus ".fileprovider"; a path or authority the
            // provider rejects throws and lands in the catch below.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, item.mime.ifBlank { "*/*" })
                // This flag lets the chosen app read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, item.filename))
        } catch (e: Exception) {
            notifyUser(scope, snackbarHostState, "Не удалось открыть файл: ${e.message}")
        }
    }
}
