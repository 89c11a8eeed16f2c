/*
 * Composable content that shows the peer's pin code as bold white monospace text, padded by 12 dp.
 */
package com.quavador.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PinCodeContent(private val peer: PeerDto) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = peer.pinCode,
            modifier = Modifier.padding(12.dp),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}
