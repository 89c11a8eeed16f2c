/*
 * Immutable record of one media file, with its sender, stored path and flags.
 */
package com.quavador.app

data class MediaDto(
    val sender: String,
    val filename: String,
    val savedPath: String,
    val mime: String,
    val size: Long,
    val timestamp: Long,
    val previewable: Boolean,
    val risky: Boolean
)
