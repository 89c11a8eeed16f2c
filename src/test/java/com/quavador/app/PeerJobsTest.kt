package com.quavador.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.quavador.core.CoreNode
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Peers, trust, pings, sending and the inbox from the screen, against a second node (the other
 * device) on 127.0.0.2:8443.
 */
@RunWith(RobolectricTestRunner::class)
class PeerJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val other = CoreNode("127.0.0.2")
    /**
     * nanoTime makes the folder unique for each test, so one test's files never reach another.
     */
    private val otherDir = File(System.getProperty("java.io.tmpdir"), "other-node-" + System.nanoTime())

    @Before
    fun startBoth() {
        // FileProvider caches its roots per authority, while each test here has its own files folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // An empty string from start means success.
        assertEquals("", other.start(otherDir, "Other-Device", 8443))
        // Waits until the app has fetched its own node's state.
        await("127.0.0.1:8443")
    }

    @After
    fun stopOther() {
        other.stop()
        otherDir.deleteRecursively()
    }

    /**
     * Waits up to 15 seconds for matching text, which allows for network calls plus the one-second
     * poll.
     */
    private fun await(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        await(text)
        // The screen is one vertical scroll, so the node has to be scrolled into view before a
        // click.
        rule.onNodeWithText(text).performScrollTo().performClick()
    }
    /**
     * Replaces the whole field text, so the previous input never mixes with the new one.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun otherState() = JSONObject(other.stateJson())
    /**
     * Takes the first peer, which relies on the app being the only peer the other node knows.
     */
    private fun otherPeer() = otherState().getJSONArray("peers").getJSONObject(0)
    private fun otherPin() = otherState().getString("my_pin")

    private fun addOther(address: String = "127.0.0.2") {
        type("IP или IP:порт", address)
        click("Добавить")
        await("Узел найден. Сверьте код и заверьте устройство.")
        // The row must show the other node's address, port and the PIN that node reports itself.
        await("127.0.0.2:8443 • PIN ${otherPin()}")
    }

    private fun trustOther() {
        // Assumes a single peer row, so the only toggleable node is its trust switch.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // The dialog shows the peer's PIN for comparison.
        await(otherPin())
        rule.onNodeWithText("Заверить").performClick()
        await("✓ Устройство «Other-Device» заверено")
        // Trust is complete only when the other side has recorded that the app trusts it.
        rule.waitUntil(5_000) { otherPeer().getBoolean("trusts_me") }
    }

    /** The other device adds nothing itself: the app's add listed it there; it trusts the app back. */
    private fun otherTrustsApp(): String {
        val appId = otherPeer().getString("id")
        assertEquals("", other.trust(appId, true))
        return appId
    }

    @Test
    fun addPeerByAddressListsBothSides() {
        addOther("127.0.0.2:8443")
        // The add also lists the app on the other node, with the app's model name and PIN.
        assertEquals(QuavadorNative.defaultDeviceModel(), otherPeer().getString("name"))
        assertEquals(JSONObject(QuavadorNative.getStateJson()).getString("my_pin"), otherPeer().getString("pin_code"))
    }

    @Test
    fun addPeerAddressRules() {
        // Blank input must produce no "not responding" message.
        type("IP или IP:порт", "   ")
        click("Добавить")
        assertTrue(rule.onAllNodesWithText("не отвечает", substring = true).fetchSemanticsNodes().isEmpty())
        type("IP или IP:порт", "127.0.0.3")
        click("Добавить")
        await("Узел 127.0.0.3:8443 не отвечает", substring = true)
        // A bad port becomes 0, which the core takes as 8443.
        addOther("127.0.0.2:abc")
    }

    @Test
    fun scanRangeFindsTheOtherDevice() {
        type("Диапазон a.b.c.x-y", "127.0.0.1-3")
        click("Сканировать")
        await("Сканирование 127.0.0.1-3: 3/3, найдено 1 (готово)")
        await("Other-Device")
    }

    @Test
    fun scanWholeSubnetSwitchesToActiveTab() {
        // Starts from the trusted tab so that the later wait for the found device shows the scan
        // switched back to the active tab.
        click("Заверенные (0)")
        click("Вся подсеть")
        await("Сканирование всей подсети запущено...")
        // The whole subnet means 254 addresses in this run.
        await("Сканирование all: 254/254, найдено 1 (готово)")
        await("Other-Device")
    }

    @Test
    fun scanRangeRules() {
        // With the range field still empty, the user is asked to enter one.
        click("Сканировать")
        await("Введите диапазон IP")
        // A start above the end is rejected, and the message echoes the input.
        type("Диапазон a.b.c.x-y", "127.0.0.9-3")
        click("Сканировать")
        await("Неверный диапазон: 127.0.0.9-3", substring = true)
    }

    @Test
    fun trustAfterComparingPinAndCancel() {
        addOther()
        rule.onNode(isToggleable()).performScrollTo().performClick()
        await(otherPin())
        rule.onNodeWithText("Отмена").performClick()
        // Cancel closes the dialog without trusting: the PIN is gone from the screen and the other
        // node does not record trust.
        assertTrue(rule.onAllNodesWithText(otherPin()).fetchSemanticsNodes().isEmpty())
        assertFalse(otherPeer().getBoolean("trusts_me"))
        trustOther()
        await("Заверенные (1)")
    }

    @Test
    fun revokeFromTrustedTab() {
        addOther()
        trustOther()
        click("Заверенные (1)")
        // On this tab the switch is on, so tapping it revokes trust, and the other side must then
        // lose trusts_me.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        await("Доверие отозвано: Other-Device")
        await("Заверенные (0)")
        rule.waitUntil(5_000) { !otherPeer().getBoolean("trusts_me") }
    }

    @Test
    fun pingOnePeer() {
        addOther()
        click("Пинг")
        await("✓ «Other-Device» онлайн!")
        // Once the other node is stopped, a manual ping reports no answer and resumes automatic
        // pinging.
        other.stop()
        click("Пинг")
        await("«Other-Device» не ответил (автоопрос возобновлён)")
    }

    @Test
    fun pingAllVerifiedPeers() {
        addOther()
        trustOther()
        click("Опросить все")
        await("Все заверенные устройства опрошены (счётчики сброшены)")
        assertTrue(otherState().getJSONArray("logs").length() > 0)
    }

    @Test
    fun autoPingCountsMissesUpToMaxThenStopsUntilManualPing() {
        addOther()
        trustOther()
        other.stop()
        val core = CoreNode.appNode()
        // Two more auto pings than the maximum must still leave the counter at the cap, "5/5".
        repeat(CoreNode.MAX_PING_FAILS + 2) { core.autoPing() }
        click("Заверенные (1)")
        await("оффлайн • заверен • промахи 5/5")
        // A manual ping resets the miss counter to 0 and resumes automatic pinging.
        click("Пинг")
        await("«Other-Device» оффлайн (автоопрос возобновлён на 5 попыток)")
        await("оффлайн • заверен • промахи 0/5")
    }

    @Test
    fun pingIntervalRules() {
        // 9 and 31 lie just outside 10–30 and "abc" is not a number; each must be rejected.
        for (bad in listOf("9", "31", "abc")) {
            type("Интервал опроса, с (10–30)", bad)
            click("Сохранить")
            await("Интервал должен быть от 10 до 30 секунд")
            // Waits for the snackbar to vanish, so the next wait cannot be satisfied by the same
            // message from the previous round.
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Интервал должен быть от 10 до 30 секунд").fetchSemanticsNodes().isEmpty() }
        }
        // The rejected values leave the core's interval at 15.
        assertEquals(15, JSONObject(QuavadorNative.getStateJson()).getInt("ping_interval_sec"))
        type("Интервал опроса, с (10–30)", "20")
        click("Сохранить")
        await("Интервал опроса: 20 с")
        assertEquals(20, JSONObject(QuavadorNative.getStateJson()).getInt("ping_interval_sec"))
    }

    @Test
    fun sendTextToTheSelectedVerifiedPeer() {
        addOther()
        trustOther()
        // Clicking the peer's name selects its row as the recipient.
        click("Other-Device")
        type("Текст для отправки", "привет с телефона")
        click("Отправить текст")
        await("✓ Текст доставлен в ОЗУ получателя")
        assertEquals("привет с телефона", otherState().getJSONArray("texts").getJSONObject(0).getString("text"))
    }

    @Test
    fun sendTextRules() {
        // The checks come in order: no recipient, then empty text, then a recipient that is not
        // verified.
        click("Отправить текст")
        await("Выберите активного получателя")
        addOther()
        click("Other-Device")
        click("Отправить текст")
        await("Введите текст для отправки")
        type("Текст для отправки", "не дойдёт")
        click("Отправить текст")
        await("Устройство «Other-Device» не заверено: сначала сверьте PIN")
        // A rejected send must not reach the other node.
        assertEquals(0, otherState().getJSONArray("texts").length())
    }

    @Test
    fun sendFilesFromThePicker() {
        click("Отправить файлы")
        await("Сначала выберите активное устройство-получатель")
        addOther()
        trustOther()
        click("Other-Device")
        click("Отправить файлы")
        val activity = rule.activity
        // 300,000 bytes with a repeating pattern, so the byte-for-byte check below would notice
        // reordering or truncation.
        val picked = File(activity.filesDir, "media/photo.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300_000) { (it * 7).toByte() }) }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", picked)
        // The picker is launched as an open-document request, and the activity marks itself as
        // picking files while it waits.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertTrue(MainActivity.isPickingFiles)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", uri) })
        await("✓ Файл успешно передан")
        await("→ photo.jpg (Other-Device): готово")
        val received = otherState().getJSONArray("media").getJSONObject(0)
        assertEquals("image/jpeg", received.getString("mime"))
        // The other node has stored an identical copy and typed it as JPEG from its name.
        assertTrue(File(received.getString("saved_path")).readBytes().contentEquals(picked.readBytes()))
    }

    @Test
    fun inboxTextsAreListedCopiedAndCleared() {
        addOther()
        // Once the other node trusts the app back, its text arrives in the app's inbox and the tab
        // count becomes 1.
        assertEquals("", other.text(otherTrustsApp(), "код 4711"))
        click("Входящие (1)")
        await("код 4711")
        click("Копировать")
        await("Скопировано в буфер обмена")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("код 4711", clipboard.primaryClip!!.getItemAt(0).text)
        // Clearing the RAM buffer empties the text inbox, so the count returns to 0.
        click("Очистить ОЗУ")
        await("Буфер текста в ОЗУ очищен")
        await("Входящие (0)")
    }

    @Test
    fun inboxFilesAreOpenedAndSaved() {
        addOther()
        val appId = otherTrustsApp()
        val bytes = "отчёт".toByteArray()
        assertEquals("", other.file(appId, "report.txt", bytes.inputStream(), bytes.size.toLong()))
        assertEquals("", other.file(appId, "setup.apk", bytes.inputStream(), bytes.size.toLong()))
        click("Входящие (2)")
        await("report.txt")
        // setup.apk must be flagged as a risky type.
        await("⚠ Опасный тип файла")
        // The first Open button belongs to report.txt, the first file received.
        rule.onAllNodesWithText("Открыть")[0].performScrollTo().performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        // The chooser wraps the VIEW intent, which points at a FileProvider URI under media/ that
        // yields the same bytes.
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://com.quavador.app.fileprovider/media/report.txt", view.data.toString())
        rule.activity.contentResolver.openInputStream(view.data!!)!!.use { assertTrue(it.readBytes().contentEquals(bytes)) }
        // Index 1 skips the ping-interval save button near the top, which also reads "Сохранить",
        // and hits the first file's save.
        rule.onAllNodesWithText("Сохранить")[1].performScrollTo().performClick()
        await("✓ Сохранено в Загрузки: report.txt")
        // The copy in Downloads must match the sent bytes.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt")
        assertTrue(saved.readBytes().contentEquals(bytes))
    }
}
