/*
 * Holds one peer's identity, addresses, port, trust flags and liveness counters as an immutable
 * value.
 */
package com.quavador.app

data class PeerDto(
    val id: String,
    val name: String,
    val ips: List<String>,
    val port: Int,
    val fingerprint: String,
    val pinCode: String,
    val verified: Boolean,
    val trustsMe: Boolean,
    val online: Boolean,
    val lastSeen: Long,
    val lastPing: Long,
    val failCount: Int
)
