/*
 * Runs a foreground service that keeps a local-network node alive. A start command posts an
 * ongoing notification with a stop button, acquires multicast, Wi-Fi and partial wake locks, and
 * starts a ServerRunnable thread named after the device. A start command with the STOP action,
 * which the notification button sends, stops the native node, releases the locks and ends the
 * service; onDestroy repeats the stop and release. The three lock fields are shared state: a start
 * command creates each lock only while its field is null, and releaseLocks clears them so the next
 * start acquires fresh ones.
 */
package com.quavador.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import tasks.ServerRunnable;

public final class QuavadorService extends Service {
    /**
     * Each field is null until a start command creates that lock, and is null again after
     * releaseLocks.
     */
    public WifiManager.MulticastLock multicastLock;
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;

    /**
     * Each lock is released in its own try block, so a failure on one still lets the others be
     * released.
     */
    public final void releaseLocks() {
        try {
            WifiManager.MulticastLock lock = this.multicastLock;
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        } catch (Throwable ignored) {
            // A lock that fails to release is dropped anyway
        }

        try {
            WifiManager.WifiLock lock = this.wifiLock;
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        } catch (Throwable ignored) {
            // A lock that fails to release is dropped anyway
        }

        try {
            PowerManager.WakeLock lock = this.wakeLock;
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        } catch (Throwable ignored) {
            // A lock that fails to release is dropped anyway
        }

        // The fields are cleared even when a release threw, so the null checks in onStartCommand
        // build new locks on the next start.
        this.multicastLock = null;
        this.wifiLock = null;
        this.wakeLock = null;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs through start commands.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The channel id must match the one given to Notification.Builder in onStartCommand, and
        // onCreate runs before the first start command, so the channel exists when the
        // notification is posted.
        NotificationChannel channel = new NotificationChannel("quavador_node_channel", "Узел LAN Share", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Фоновая работа P2P-узла и приём файлов в локальной сети");
        NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

    }

    @Override
    public final void onDestroy() {
        // The node is stopped before its locks are released, matching the order of the explicit
        // STOP path.
        QuavadorNative.INSTANCE.stopNode();
        this.releaseLocks();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so it takes the start branch.
        if ("com.quavador.app.STOP".equals(intent != null ? intent.getAction() : null)) {
            QuavadorNative.INSTANCE.stopNode();
            this.releaseLocks();
            this.stopForeground(STOP_FOREGROUND_REMOVE);
            this.stopSelf();
            // START_NOT_STICKY keeps the system from recreating the service after an explicit stop.
            // The STICKY restart path below can deliver a null intent, which falls into the start
            // branch.
            return START_NOT_STICKY;
        } else {
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Intent stopIntent = new Intent(this, QuavadorService.class);
            stopIntent.setAction("com.quavador.app.STOP");
            // Request codes 0 and 1 keep the activity and stop PendingIntents distinct.
            PendingIntent stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = (new Notification.Builder(this, "quavador_node_channel")).setContentTitle("LAN Share активен").setContentText("P2P mTLS порт 8443 • Ожидание передач").setSmallIcon(android.R.drawable.stat_sys_upload_done).setContentIntent(contentIntent).setOngoing(true).addAction((new Notification.Action.Builder(null, "Остановить", stopPendingIntent)).build()).build();
            // The fixed id 1001 means each later start command replaces the same notification
            // instead of adding another.
            this.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            Object wifiService = this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager wifiManager = wifiService instanceof WifiManager ? (WifiManager) wifiService : null;
            if (this.multicastLock == null && wifiManager != null) {
                WifiManager.MulticastLock createdLock = wifiManager.createMulticastLock("quavador:multicast");
                if (createdLock != null) {
                    // With reference counting off, repeated acquires still need only one release
                    // in releaseLocks.
                    createdLock.setReferenceCounted(false);
                    createdLock.acquire();
                }
                // If creation returned null, the field stays null and the next start command tries
                // again.
                this.multicastLock = createdLock;
            }

            if (this.wifiLock == null && wifiManager != null) {
                WifiManager.WifiLock createdLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "quavador:wifilock");
                if (createdLock != null) {
                    createdLock.setReferenceCounted(false);
                    createdLock.acquire();
                }
                this.wifiLock = createdLock;
            }

            if (this.wakeLock == null) {
                Object powerService = this.getSystemService(Context.POWER_SERVICE);
                PowerManager powerManager = powerService instanceof PowerManager ? (PowerManager) powerService : null;
                if (powerManager != null) {
                    PowerManager.WakeLock createdLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quavador:wakelock");
                    if (createdLock != null) {
                        createdLock.setReferenceCounted(false);
                        // The wake lock has no timeout; it stays held until releaseLocks runs.
                        createdLock.acquire();
                    }
                    this.wakeLock = createdLock;
                }
            }

            // Node name is built from the device maker and model, keeping only safe characters
            String deviceName = Build.MANUFACTURER + "-" + Build.MODEL;
            // For example, maker "Xiaomi" and model "Redmi Note 9 (M2003)" give "Xiaomi-Redmi Note
            // 9 M2003", since the parentheses are stripped.
            String trimmedName = deviceName.replaceAll("[^a-zA-Z0-9_\\- ]", "").trim();
            String nodeName = trimmedName.isEmpty() ? "Android-Node" : trimmedName;
            (new Thread(new ServerRunnable(this, 3, nodeName))).start();
            // START_STICKY lets the system recreate the service after it is killed, which sends
            // the null intent described above.
            return START_STICKY;
        }
    }
}
