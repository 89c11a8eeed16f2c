/*
 * Opens the system multi-file picker for any MIME type, but only once a recipient is selected.
 * Otherwise it shows a snackbar and does not open the picker.
 */
package com.quavador.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Проверяет выбранного получателя, устанавливает флаг выбора файла и запускает системный Picker.
 */
class PickFilesAction(
    private val multiFilePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val selectedPeerId: MutableState<String>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        if (readSelectedPeerId(selectedPeerId).isBlank()) {
            scope.notifyUser(
                snackbarHostState,
                "Сначала выберите активное устройство-получатель"
            )
        } else {
            // The shared MainActivity flag is set before the launch and is not reset here.
            MainActivity.isPickingFiles = true
            multiFilePicker.launch(arrayOf("*/*"))
        }
    }
}
