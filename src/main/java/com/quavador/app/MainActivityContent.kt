/*
 * Renders the node's main screen from a state snapshot that a loop fetches from ApiClient once a
 * second while the screen is at least started. Every button hands its work to handler objects,
 * which receive the shared MutableState holders, the coroutine scope and the snackbar host; the
 * small read and write helpers at the end give those handlers access to that state. Results come
 * back to the user as snackbars through notifyUser, and the next poll redraws whatever the core
 * changed. Trusting a peer goes through pendingTrustPeer: setting it opens the PIN dialog, and
 * confirming or dismissing clears it.
 */
package com.quavador.app

import android.content.Context
import android.os.Environment
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Главный экран: своё устройство, добавление и поиск узлов, отправка, вкладки с пирами и входящими. */
@Composable
fun MainActivityContent() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds NodeStateDto defaults until the first successful fetch, so names, PIN and lists start
    // empty; remember keeps these holders across recompositions but not across activity
    // recreation.
    val state = remember { mutableStateOf(NodeStateDto()) }
    val currentTab = remember { mutableIntStateOf(0) }
    val selectedPeerId = remember { mutableStateOf("") }
    val textToSend = remember { mutableStateOf("") }
    val manualIpInput = remember { mutableStateOf("") }
    val scanRangeInput = remember { mutableStateOf("") }
    // Only the first text: the effect below overwrites it with the core's interval whenever the
    // field is not marked focused.
    val pingSecInput = remember { mutableStateOf("15") }
    // While true, the polled interval does not overwrite what the user is typing in the interval
    // field.
    val pingInputFocused = remember { mutableStateOf(false) }
    val busyPingingAll = remember { mutableStateOf(false) }
    val busySendingFile = remember { mutableStateOf(false) }
    // Non-null opens the PIN confirmation dialog at the end of this function; null hides it.
    val pendingTrustPeer = remember { mutableStateOf<PeerDto?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Polled only while started, so a poll (which starts the node) does not undo onStop's stopNode.
    LaunchedEffect(Unit) {
        // repeatOnLifecycle cancels the loop when the screen drops below STARTED and starts it
        // again from the top on the next start.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // An error (the core still starting, say) keeps the last state.
                runCatching { state.value = ApiClient.fetchState(context) }
                // A one-second cadence means screen changes caused by actions appear within about
                // a second, which is why the tests wait with timeouts instead of expecting them at
                // once.
                delay(1000)
            }
        }
    }
    // Read once per composition so every widget in this pass sees the same snapshot.
    val s = state.value
    // Runs again whenever the core's interval or the focus flag changes; for example, if the core
    // reports 20 while the field is not focused, the field becomes "20".
    LaunchedEffect(s.pingIntervalSec, pingInputFocused.value) {
        if (!pingInputFocused.value) writePingSecInput(pingSecInput, s.pingIntervalSec.toString())
    }
    // Reads the selected peer when the picker returns, not when it was opened. An empty list, as
    // on cancel, sends nothing.
    val multiFilePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val targetId = readSelectedPeerId(selectedPeerId)
        if (uris.isNotEmpty()) scope.launch { sendFiles(uris, context, targetId, busySendingFile, scope, snackbarHostState) }
    }
    // A peer can be in both lists: the active list keeps online peers and the trusted list keeps
    // verified ones whether or not they are online.
    val activePeers = s.peers.filter { it.online }
    val trustedPeers = s.peers.filter { it.verified }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(s.deviceName, style = MaterialTheme.typography.titleLarge)
            Text("${s.myIp}:${s.p2pPort}")
            Text("PIN: ${s.myPin}", fontSize = 18.sp)
            Text("Отпечаток: ${s.myFingerprint}", fontSize = 11.sp)

            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(manualIpInput.value, ManualIpInputChange(manualIpInput), Modifier.weight(1f),
                    label = { Text("IP или IP:порт") }, singleLine = true)
                Button(AddManualPeerAction(scope, manualIpInput, snackbarHostState)) { Text("Добавить") }
            }
            // Built once per composition and called with false for the typed range; the
            // whole-subnet button uses ScanCallback, which also receives currentTab.
            val scanRange = ScanRangeAction(scope, scanRangeInput, snackbarHostState)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(scanRangeInput.value, ScanRangeInputChange(scanRangeInput), Modifier.weight(1f),
                    label = { Text("Диапазон a.b.c.x-y") }, singleLine = true)
                Button({ scanRange(false) }) { Text("Сканировать") }
            }
            OutlinedButton(ScanCallback(scope, currentTab, snackbarHostState)) { Text("Вся подсеть") }
            if (s.scan.active || s.scan.total > 0) {
                Text("Сканирование ${s.scan.range}: ${s.scan.scanned}/${s.scan.total}, найдено ${s.scan.found}" +
                    if (s.scan.active) "" else " (готово)")
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(pingSecInput.value, PingSecInputChange(pingInputFocused, pingSecInput), Modifier.weight(1f),
                    label = { Text("Интервал опроса, с (10–30)") }, singleLine = true)
                Button(PingIntervalSubmitAction(scope, pingSecInput, snackbarHostState, pingInputFocused)) { Text("Сохранить") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Disabled while busyPingingAll is true, so a second ping-all cannot start before
                // the first one has ended.
                Button(PingAllCallback(scope, busyPingingAll, snackbarHostState), enabled = !busyPingingAll.value) {
                    Text("Опросить все")
                }
                OutlinedButton(ClearRamClick(scope, snackbarHostState)) { Text("Очистить ОЗУ") }
            }

            OutlinedTextField(textToSend.value, TextToSendUpdate(textToSend), Modifier.fillMaxWidth(),
                label = { Text("Текст для отправки") })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(SendTextAction(selectedPeerId, textToSend, scope, snackbarHostState)) { Text("Отправить текст") }
                // Disabled while busySendingFile is true. The picker launcher, selected peer,
                // scope and snackbar host are passed so the action can check the recipient before
                // opening the picker.
                Button(PickFilesAction(multiFilePicker, selectedPeerId, scope, snackbarHostState), enabled = !busySendingFile.value) {
                    Text("Отправить файлы")
                }
            }
            for (t in s.transfers) {
                val way = if (t.direction == "in") "←" else "→"
                // An error takes precedence over done, and done over progress: a transfer with
                // error "timeout" shows "ошибка: timeout" even if done is set, otherwise "готово"
                // or a figure such as "42%".
                val status = t.error?.let { "ошибка: $it" } ?: if (t.done) "готово" else "${t.percent}%"
                Text("$way ${t.filename} (${t.peerName}): $status", fontSize = 13.sp)
            }

            TabRow(selectedTabIndex = currentTab.intValue) {
                // QuavaDorTabsContent returns a composable that is invoked at once inside the
                // TabRow; it receives the full state holder and the two filtered lists from which
                // the tab labels are built.
                QuavaDorTabsContent(currentTab, activePeers, trustedPeers, state)()
            }
            // One selection is shared by both peer tabs and kept across tab switches, so the
            // selected id can belong to a peer that the current list does not show.
            val onSelect = PeerSelectionHandler(selectedPeerId)
            when (currentTab.intValue) {
                0 -> {
                    val onTrust = TrustCallback(scope, pendingTrustPeer, snackbarHostState)
                    val onPingOne = PingPeerCallback(scope, snackbarHostState)
                    if (activePeers.isEmpty()) Text("Нет активных устройств")
                    for (peer in activePeers) {
                        PeerRow(peer, s.maxPingFails, selectedPeerId.value == peer.id, { onSelect(peer.id) }) {
                            // The new switch value goes to TrustCallback, which also holds
                            // pendingTrustPeer; turning trust on therefore goes through the PIN
                            // dialog before any change is made.
                            Switch(peer.verified, { onTrust(peer, it) })
                            TextButton(PingPeerAction(onPingOne, peer)) { Text("Пинг") }
                        }
                    }
                }
                1 -> {
                    val onRevoke = TrustRevokeClick(scope, snackbarHostState)
                    val onPingOne = PingPeerClick(scope, snackbarHostState)
                    if (trustedPeers.isEmpty()) Text("Нет заверенных устройств")
                    for (peer in trustedPeers) {
                        PeerRow(peer, s.maxPingFails, selectedPeerId.value == peer.id, { onSelect(peer.id) }) {
                            // Always drawn as on, because this list only holds verified peers; any
                            // toggle is handed to the revoke action.
                            Switch(true, RevokePeerAction(onRevoke, peer))
                            TextButton(PingPeerAction(onPingOne, peer)) { Text("Пинг") }
                        }
                    }
                }
                else -> {
                    val onCopy = CopyTextHandler(context, scope, snackbarHostState)
                    val onOpen = OpenMediaHandler(context, scope, snackbarHostState)
                    val onSave = SaveMediaClick(scope, context, snackbarHostState)
                    // The empty message appears only when there are neither texts nor files.
                    if (s.texts.isEmpty() && s.media.isEmpty()) Text("Входящих нет")
                    for (t in s.texts) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${t.sender} • ${time(t.timestamp)}", fontSize = 12.sp)
                                Text(t.text)
                            }
                            TextButton({ onCopy(t.text) }) { Text("Копировать") }
                        }
                    }
                    for (m in s.media) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(m.filename)
                                Text("${m.sender} • ${m.size} Б • ${m.mime}", fontSize = 12.sp)
                                // The risky flag comes from the core's media entry; this screen
                                // only shows the warning and still offers Open and Save.
                                if (m.risky) Text("⚠ Опасный тип файла", color = Color(0xFFC62828), fontSize = 12.sp)
                            }
                            TextButton({ onOpen(m) }) { Text("Открыть") }
                            TextButton({ onSave(m) }) { Text("Сохранить") }
                        }
                    }
                }
            }

            Text("Журнал", style = MaterialTheme.typography.titleSmall)
            // The last ten log lines are shown, oldest first; shorter logs are shown whole.
            for (line in s.logs.takeLast(10)) Text(line, fontSize = 11.sp)
        }
    }

    // Drawn outside the Scaffold, so the dialog appears over the whole screen; both an outside
    // dismiss and Cancel clear the pending peer without changing trust.
    pendingTrustPeer.value?.let { peer ->
        AlertDialog(
            onDismissRequest = ClearPendingTrustAction(pendingTrustPeer),
            confirmButton = { Button(ConfirmTrustAction(peer, scope, pendingTrustPeer, snackbarHostState)) { Text("Заверить") } },
            dismissButton = { TextButton(ClearPendingTrustAction(pendingTrustPeer)) { Text("Отмена") } },
            title = { Text("Сверьте PIN «${peer.name}»") },
            text = {
                Column {
                    Text("PIN должен совпасть с кодом на другом устройстве:")
                    // PinCodeContent returns a composable that is invoked here, inside the dark
                    // surface.
                    Surface(Modifier.padding(top = 8.dp), color = Color(0xFF37474F)) { PinCodeContent(peer)() }
                }
            }
        )
    }
}

/**
 * Draws one peer line. Only the left part is selectable, so taps on the controls slot, such as the
 * trust switch or ping button, do not change the selection.
 */
@Composable
private fun PeerRow(peer: PeerDto, maxPingFails: Int, selected: Boolean, onSelect: () -> Unit, controls: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f).selectable(selected, onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
            // A null onClick leaves the click to the enclosing selectable row, so the radio button
            // and the text select the peer together.
            RadioButton(selected, null)
            Column {
                Text(peer.name)
                Text("${peer.ips.joinToString()}:${peer.port} • PIN ${peer.pinCode}", fontSize = 12.sp)
                // Builds the status line, for example "оффлайн • заверен • промахи 5/5" for an
                // offline verified peer with five misses out of a maximum of five.
                Text(
                    (if (peer.online) "онлайн" else "оффлайн") + (if (peer.verified) " • заверен" else "") +
                        (if (peer.trustsMe) " • доверяет нам" else "") + " • промахи ${peer.failCount}/$maxPingFails",
                    fontSize = 12.sp
                )
            }
        }
        controls()
    }
}

/**
 * Converts epoch seconds to milliseconds and formats them in the device's default time zone; a new
 * formatter is created on each call.
 */
private fun time(sec: Long): String = SimpleDateFormat("HH:mm:ss").format(Date(sec * 1000))

@Composable
internal fun activeTabLabel(peers: List<PeerDto>) = Text("Активные (${peers.size})", fontSize = 13.sp)

/**
 * Dismisses the snackbar that is showing first, so a new message replaces the old one at once.
 * Because it launches a coroutine, callers can use it without suspending.
 */
internal fun notifyUser(scope: CoroutineScope, snackbarHostState: SnackbarHostState, text: String) {
    scope.launch {
        snackbarHostState.currentSnackbarData?.dismiss()
        snackbarHostState.showSnackbar(text)
    }
}

/**
 * Without the distinct JVM name, this extension and the function above would both compile to
 * static notifyUser(CoroutineScope, SnackbarHostState, String) and would clash.
 */
@JvmName("notifyUserIn")
internal fun CoroutineScope.notifyUser(snackbarHostState: SnackbarHostState, text: String) = notifyUser(this, snackbarHostState, text)

/**
 * The accessors below let the handler classes read and write the screen's state holders without
 * touching MutableState directly.
 */
internal fun readManualIpInput(manualIpInput: MutableState<String>) = manualIpInput.value
internal fun writeManualIpInput(manualIpInput: MutableState<String>, value: String) { manualIpInput.value = value }
internal fun readSelectedPeerId(selectedPeerId: MutableState<String>) = selectedPeerId.value
internal fun readTextToSend(textToSend: MutableState<String>) = textToSend.value
internal fun writeTextToSend(textToSend: MutableState<String>, value: String) { textToSend.value = value }
internal fun readScanRangeInput(scanRangeInput: MutableState<String>) = scanRangeInput.value
internal fun writeScanRangeInput(scanRangeInput: MutableState<String>, value: String) { scanRangeInput.value = value }
internal fun writePingInputFocused(pingInputFocused: MutableState<Boolean>, value: Boolean) { pingInputFocused.value = value }
internal fun writePingSecInput(pingSecInput: MutableState<String>, value: String) { pingSecInput.value = value }
internal fun setBusyPingingAll(busyPingingAll: MutableState<Boolean>, value: Boolean) { busyPingingAll.value = value }
internal fun setCurrentTab(currentTab: MutableIntState, value: Int) { currentTab.intValue = value }
internal fun setPendingTrustPeer(pendingTrustPeer: MutableState<PeerDto?>, peer: PeerDto) { pendingTrustPeer.value = peer }

/** A copy of the received file in the shared Downloads folder. */
internal suspend fun saveFileToDownloads(context: Context, item: MediaDto): File = withContext(Dispatchers.IO) {
    // mkdirs creates Downloads if it is missing and does nothing if it exists; the copy runs on
    // the IO dispatcher, so callers on the main thread do not block.
    val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
    // Uses the received file name, so an earlier file with the same name is overwritten; copyTo
    // throws if savedPath does not exist, and the copied file is returned.
    File(item.savedPath).copyTo(File(downloads, item.filename), overwrite = true)
}
