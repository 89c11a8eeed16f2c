/*
 * Fills a gap of the host (Robolectric 4.18.1): its ParcelFileDescriptor shadow has no detachFd.
 * detachFd hands over the real OS descriptor; the descriptor's owner stays reachable so that no
 * cleaner closes it behind the new owner (the native core closes it), and close() is then a no-op.
 * Registered for every run in robolectric.properties; getFd needs
 * --add-opens=java.base/java.io=ALL-UNNAMED.
 */
package com.quavador.core;

import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private static final List<Object> DETACHED = new ArrayList<>();
    private boolean detached;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        detached = true;
        synchronized (DETACHED) { DETACHED.add(this); }
        return fd;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (!detached) super.close();
    }
}
