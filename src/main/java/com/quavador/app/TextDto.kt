/*
 * Immutable text message: sender, body and a Long timestamp.
 */
package com.quavador.app

data class TextDto(
    val sender: String,
    val text: String,
    val timestamp: Long
)
