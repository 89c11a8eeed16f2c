/*
 * Immutable file transfer progress: byte counts, percent, direction, completion flag and a
 * nullable error.
 */
package com.quavador.app

data class TransferDto(
    val id: String,
    val filename: String,
    val peerName: String,
    val direction: String,
    val transferredBytes: Long,
    val totalBytes: Long,
    val percent: Int,
    val done: Boolean,
    val error: String?
)
