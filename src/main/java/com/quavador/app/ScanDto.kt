/*
 * Immutable scan snapshot: active flag, range, and scanned, total and found counts.
 */
package com.quavador.app

data class ScanDto(
    val active: Boolean,
    val range: String,
    val scanned: Int,
    val total: Int,
    val found: Int
)
