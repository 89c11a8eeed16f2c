package com.quavador.app

import android.content.Context
import android.os.Build

/**
 * Android JNI л°”мқёл”©
 */
object QuavadorNative {

    /**
     * Runs once, on first use of this object, loading the library before any external call.
     */
    init {
        System.loadLibrary("quavador_ui")
    }

    // в”Җв”Җ лқјмқҙн”„мӮ¬мқҙнҒҙ в”Җв”Җв”Җ
    external fun startNode(baseDir: String, deviceName: String, p2pPort: Int): String
    external fun stopNode()
    external fun isNodeRunning(): Boolean

    // в”Җв”Җ мғҒнғң/м„Өм • в”Җв”Җв”Җ
    external fun getStateJson(): String
    external fun setTrust(peerId: String, trust: Boolean): String
    external fun setMediaDir(path: String): String
    external fun setPingInterval(sec: Int): String

    // в”Җв”Җ н”јм–ҙ м•Ўм…ҳ в”Җв”Җв”Җ
    external fun addManualPeer(ip: String, port: Int): String
    external fun scanRange(range: String): String

    // в”Җв”Җ н•‘/нҶөмӢ  в”Җв”Җв”Җ
    external fun pingPeer(peerId: String): Boolean
    external fun pingAll(): String
    external fun sendText(peerId: String, text: String): String

    // в”Җв”Җ нҢҢмқј м „мҶЎ в”Җв”Җв”Җ
    external fun sendFileFd(peerId: String, fileName: String, fd: Int, totalSize: Long): String

    // в”Җв”Җ RAM в”Җв”Җв”Җ
    external fun clearRam()

    // в”Җв”Җ нҺёмқҳ л©”м„ңл“ң в”Җв”Җв”Җ
    fun ensureStarted(context: Context): String {
        // An already running node is left alone and an empty string returned.
        if (isNodeRunning()) return ""
        val baseDir = context.filesDir.absolutePath
        return startNode(baseDir, defaultDeviceModel(), P2P_PORT)
    }

    fun defaultDeviceModel(): String {
        val m = "${Build.MANUFACTURER}-${Build.MODEL}"
        // мәЎ м•Ҳм „н•ң л¬ёмһҗ...
        val safe = m.replace(Regex("[^a-zA-Z0-9_\\- ]"), "").trim()
        // Fallback when stripping removes every character.
        return if (safe.isEmpty()) "Android-Node" else safe
    }

    /**
     * Inlined constant, so reading it does not load the native library.
     */
    const val P2P_PORT = 8443
}
