/*
 * Draws three tabs whose indices 0, 1 and 2 map to currentTab. Clicking a tab writes its index to
 * that state. Each tab's label shows a count.
 */
package com.quavador.app

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

/**
 * Три вкладки: активные пиры, заверенные пиры и входящие (тексты + медиа из [NodeStateDto]).
 * Нажатие на вкладку переключает [currentTab].
 */
internal class QuavaDorTabsContent(
    private val currentTab: MutableIntState,
    private val activePeers: List<PeerDto>,
    private val trustedPeers: List<PeerDto>,
    private val state: MutableState<NodeStateDto>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps the same click lambda across recompositions instead of creating a new one
        // each time.
        Tab(selected = currentTab.intValue == 0, onClick = remember { { currentTab.intValue = 0 } },
            text = { activeTabLabel(activePeers) })
        // The trusted count comes from the list passed to the constructor, so it changes only when
        // a new instance gets a new list.
        Tab(selected = currentTab.intValue == 1, onClick = remember { { currentTab.intValue = 1 } },
            text = { Text("Заверенные (${trustedPeers.size})", fontSize = 13.sp) })
        // The incoming count adds texts and media read from the state, so 3 texts and 2 media give
        // "Входящие (5)".
        Tab(selected = currentTab.intValue == 2, onClick = remember { { currentTab.intValue = 2 } },
            text = {
                val n = state.value.texts.size + state.value.media.size
                Text("Входящие ($n)", fontSize = 13.sp)
            })
    }
}
