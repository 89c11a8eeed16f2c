/*
 * Wraps the native node interface in coroutine-friendly calls that each run on Dispatchers.IO. A
 * non-empty error string from the native side is turned into an Exception by checkErr. fetchState
 * makes sure the native side is started, then parses its JSON snapshot into a NodeStateDto with
 * peer, text, media, transfer, scan and log parts. Missing fields fall back to defaults instead of
 * failing. sendFileStream reads a content Uri's name and size, then hands a detached file
 * descriptor to the native sender.
 */
package com.quavador.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    /**
     * The native calls report success as an empty string; any other text becomes the exception
     * message.
     */
    private fun checkErr(err: String) {
        if (err.isNotEmpty()) throw Exception(err)
    }

    suspend fun fetchState(context: Context): NodeStateDto = withContext(Dispatchers.IO) {
        // Called on every fetch with the application context, so fetching state also starts the
        // native side when it is not running yet.
        val err = QuavadorNative.ensureStarted(context.applicationContext)
        checkErr(err)
        val json = QuavadorNative.getStateJson()
        // A blank snapshot makes the method throw here instead of parsing it.
        if (json.isBlank()) throw Exception("Ядро инициализируется...")
        
        // The local getStrings extension turns a JSONArray into a List of strings by index. The
        // logs and the peer ips use it.
        JSONObject(json).let { root ->
            fun JSONArray.getStrings() = List(length()) { getString(it) }
            
            // An absent array becomes an empty JSONArray, so the list ends up empty. An element
            // that is not a JSON object still makes getJSONObject throw.
            val peersArr = root.optJSONArray("peers") ?: JSONArray()
            // Fields missing from a peer take defaults: the name becomes "Unknown", the port
            // becomes P2P_PORT, and counters and times become 0.
            val peers = List<PeerDto>(peersArr.length()) { i ->
                peersArr.getJSONObject(i).let { p ->
                    PeerDto(
                        id = p.optString("id"),
                        name = p.optString("name", "Unknown"),
                        ips = p.optJSONArray("ips")?.getStrings() ?: emptyList(),
                        port = p.optInt("port", QuavadorNative.P2P_PORT),
                        fingerprint = p.optString("fingerprint"),
                        pinCode = p.optString("pin_code"),
                        verified = p.optBoolean("verified"),
                        trustsMe = p.optBoolean("trusts_me"),
                        online = p.optBoolean("online"),
                        lastSeen = p.optLong("last_seen", 0),
                        lastPing = p.optLong("last_ping", 0),
                        failCount = p.optInt("fail_count", 0)
                    )
                }
            }
            
            val textsArr = root.optJSONArray("texts") ?: JSONArray()
            val texts = List<TextDto>(textsArr.length()) { i ->
                textsArr.getJSONObject(i).let { t ->
                    TextDto(t.optString("sender"), t.optString("text"), t.optLong("timestamp"))
                }
            }
            
            val mediaArr = root.optJSONArray("media") ?: JSONArray()
            val media = List<MediaDto>(mediaArr.length()) { i ->
                mediaArr.getJSONObject(i).let { m ->
                    MediaDto(
                        sender = m.optString("sender"),
                        filename = m.optString("filename"),
                        savedPath = m.optString("saved_path"),
                        mime = m.optString("mime"),
                        size = m.optLong("size"),
                        timestamp = m.optLong("timestamp"),
                        previewable = m.optBoolean("previewable"),
                        risky = m.optBoolean("risky")
                    )
                }
            }
            
            val transfersArr = root.optJSONArray("transfers") ?: JSONArray()
            // isNull is true both for an absent "error" key and for an explicit JSON null, and
            // either case gives error = null. Any other value is read as a string.
            val transfers = List<TransferDto>(transfersArr.length()) { i ->
                transfersArr.getJSONObject(i).let { t ->
                    TransferDto(
                        id = t.optString("id"),
                        filename = t.optString("filename"),
                        peerName = t.optString("peer_name"),
                        direction = t.optString("direction"),
                        transferredBytes = t.optLong("transferred_bytes"),
                        totalBytes = t.optLong("total_bytes"),
                        percent = t.optInt("percent"),
                        done = t.optBoolean("done"),
                        error = if (t.isNull("error")) null else t.optString("error")
                    )
                }
            }
            
            val logs = (root.optJSONArray("logs") ?: JSONArray()).getStrings()
            
            // A missing scan object still yields a ScanDto: inactive, with an empty range and zero
            // counts.
            val scanObj = root.optJSONObject("scan") ?: JSONObject()
            val scan = ScanDto(
                active = scanObj.optBoolean("active"),
                range = scanObj.optString("range"),
                scanned = scanObj.optInt("scanned"),
                total = scanObj.optInt("total"),
                found = scanObj.optInt("found")
            )
            
            // When the snapshot omits "now", the device clock is used in seconds, e.g.
            // 1700000000123 ms becomes 1700000000. The ping interval defaults to 15 and the
            // maximum ping failures to 5.
            NodeStateDto(
                deviceName = root.optString("device_name"),
                myIp = root.optString("my_ip"),
                p2pPort = root.optInt("p2p_port", QuavadorNative.P2P_PORT),
                myFingerprint = root.optString("my_fingerprint"),
                myPin = root.optString("my_pin"),
                mediaDir = root.optString("media_dir"),
                pingIntervalSec = root.optInt("ping_interval_sec", 15),
                lastPing = root.optLong("last_ping", 0),
                maxPingFails = root.optInt("max_ping_fails", 5),
                now = root.optLong("now", System.currentTimeMillis() / 1000),
                peers = peers,
                texts = texts,
                media = media,
                transfers = transfers,
                scan = scan,
                logs = logs
            )
        }
    }

    /**
     * pingAll, addManualPeer, scanRange, setTrust, setPingInterval and sendText go through
     * checkErr. pingPeer and clearRam pass the native result through without it.
     */
    suspend fun pingAll() = withContext(Dispatchers.IO) { checkErr(QuavadorNative.pingAll()) }
    suspend fun pingPeer(peerId: String) = withContext(Dispatchers.IO) { QuavadorNative.pingPeer(peerId) }
    suspend fun addManualPeer(ip: String, port: Int) = withContext(Dispatchers.IO) { checkErr(QuavadorNative.addManualPeer(ip, port)) }
    suspend fun scanRange(range: String) = withContext(Dispatchers.IO) { checkErr(QuavadorNative.scanRange(range)) }
    suspend fun setTrust(peerId: String, trust: Boolean) = withContext(Dispatchers.IO) { checkErr(QuavadorNative.setTrust(peerId, trust)) }
    suspend fun setPingInterval(sec: Int) = withContext(Dispatchers.IO) { checkErr(QuavadorNative.setPingInterval(sec)) }
    suspend fun clearRam(): Unit = withContext(Dispatchers.IO) { QuavadorNative.clearRam() }
    suspend fun sendText(peerId: String, text: String) = withContext(Dispatchers.IO) { checkErr(QuavadorNative.sendText(peerId, text)) }

    /**
     * Returns the file name that was sent, which is either the provider's display name or the
     * fallback.
     */
    suspend fun sendFileStream(resolver: ContentResolver, peerId: String, uri: Uri): String = withContext(Dispatchers.IO) {
        // These are fallbacks for when the provider gives no name or size. A size of -1 marks it
        // as still unknown.
        var filename = "file.bin"
        var size = -1L
        // query may return null, and the cursor is then skipped. use closes the cursor on both the
        // normal path and the exception path.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                // getColumnIndex returns -1 for a column the provider does not supply, so each
                // value is read only if its column exists and is non-null.
                if (nameIdx >= 0 && !cursor.isNull(nameIdx)) filename = cursor.getString(nameIdx)
                if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx)
            }
        }

        val pfd = resolver.openFileDescriptor(uri, "r") ?: throw Exception("Не удалось открыть выбранный файл")
        // If the provider gave no positive size, the descriptor's statSize is tried next. That is
        // -1 when the size cannot be determined.
        if (size <= 0L) size = pfd.statSize
        if (size <= 0L) {
            // The descriptor is still owned here, so it is closed before throwing. Both an unknown
            // size and an empty file are rejected.
            pfd.close()
            throw Exception("Не удалось определить размер файла (или файл пуст)")
        }

        // Ownership of the descriptor passes to the native side
        val fd = pfd.detachFd()
        // The native sender gets the raw descriptor together with the size worked out above.
        val err = QuavadorNative.sendFileFd(peerId, filename, fd, size)
        checkErr(err)
        filename
    }
}
