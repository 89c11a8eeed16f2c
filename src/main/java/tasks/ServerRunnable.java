/*
 * Runs on a worker thread and starts the native node, retrying after one-second pauses until a
 * start succeeds, the node is already running, the tries are used up or the thread is interrupted.
 */
package tasks;

import android.content.Context;
import android.util.Log;

import com.quavador.app.QuavadorNative;

/**
 * Starts the node for QuavadorService with the service's files folder, the given node name and
 * the app's P2P port, trying up to the given number of times.
 */
public final class ServerRunnable implements Runnable {
    private final Context context;
    private final int tries;
    private final String nodeName;

    public ServerRunnable(Context context, int tries, String nodeName) {
        this.context = context;
        this.tries = tries;
        this.nodeName = nodeName;
    }

    @Override
    public void run() {
        // With tries = 3 there are at most three start calls and a one-second sleep after each
        // failure, including the last. A value of zero or less makes no attempt.
        for (int attempt = 1; attempt <= tries; attempt++) {
            // Stops early if a start made elsewhere has already brought the node up.
            if (QuavadorNative.INSTANCE.isNodeRunning()) return;
            String err = QuavadorNative.INSTANCE.startNode(context.getFilesDir().getAbsolutePath(), nodeName, QuavadorNative.P2P_PORT);
            // An empty error string means the start succeeded.
            if (err.isEmpty()) return;
            Log.w("ServerRunnable", "start " + attempt + "/" + tries + ": " + err);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the retries without another attempt.
                return;
            }
        }
    }
}
