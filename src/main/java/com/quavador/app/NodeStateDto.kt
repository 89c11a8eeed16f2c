/*
 * Immutable snapshot of the node's identity, ping settings, peers, texts, media, transfers, scan
 * data and logs, with every field defaulted so a no-argument instance can be built.
 */
package com.quavador.app

data class NodeStateDto(
    val deviceName: String = "Запуск ядра...",
    val myIp: String = "0.0.0.0",
    val p2pPort: Int = QuavadorNative.P2P_PORT,
    val myFingerprint: String = "",
    val myPin: String = "--------",
    val mediaDir: String = "",

    val pingIntervalSec: Int = 15,
    val lastPing: Long = 0,
    val maxPingFails: Int = 5,
    val now: Long = 0,

    val peers: List<PeerDto> = emptyList(),
    val texts: List<TextDto> = emptyList(),
    val media: List<MediaDto> = emptyList(),
    val transfers: List<TransferDto> = emptyList(),
    val scan: ScanDto = ScanDto(false, "", 0, 0, 0),

    val logs: List<String> = emptyList()
)
