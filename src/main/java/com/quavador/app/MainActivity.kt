package com.quavador.app

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    private var multicastLock: WifiManager.MulticastLock? = null

    companion object {
        // Флаг "файл-пикер сейчас открыт". Пока он установлен, onStop
        // не останавливает узел; сбрасывается при возврате в onStart.
        @Volatile
        var isPickingFiles: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainActivityContent() }
    }

    override fun onStart() {
        super.onStart()
        // Returning from the file picker passes through onStart, so the flag is cleared before any
        // later onStop checks it.
        isPickingFiles = false
        acquireMulticastLock()
        // Запуск узла выполняется в отдельном потоке, а не на главном.
        val appCtx = applicationContext
        // The thread captures the application context, not this activity.
        Thread { QuavadorNative.ensureStarted(appCtx) }.start()
    }

    override fun onStop() {
        super.onStop()
        // Останавливаем P2P-стек при Stop, если activity не пересоздаётся
        // по configuration change (поворот экрана и т.п.) и файл-пикер
        // сейчас не открыт.
        if (!isChangingConfigurations && !isPickingFiles) {
            releaseMulticastLock()
            Thread { QuavadorNative.stopNode() }.start()
        }
    }

    override fun onDestroy() {
        // This instance's lock goes with it, configuration change or not: a recreated activity
        // takes its own in onStart.
        releaseMulticastLock()
        if (!isChangingConfigurations) {
            // Runs on the calling thread here, unlike onStop; stopNode may already have been
            // requested there.
            QuavadorNative.stopNode()
        }
        super.onDestroy()
    }

    private fun acquireMulticastLock() {
        val wm = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager ?: return
        if (multicastLock == null) {
            multicastLock = wm.createMulticastLock("quavador:multicast").apply {
                // Not reference-counted, so one release frees the lock however many acquires ran;
                // the null check above keeps it to a single acquire.
                setReferenceCounted(false)
                acquire()
            }
        }
    }

    private fun releaseMulticastLock() {
        // Ошибка в release не должна прерывать stopNode()
        // в вызывающем onStop/onDestroy.
        runCatching {
            if (multicastLock?.isHeld == true) multicastLock?.release()
        }
        multicastLock = null
    }
}
