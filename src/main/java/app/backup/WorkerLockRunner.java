/*
 * Takes or gives back one worker lock on the plugin's cached pool. lockWorker waits for the
 * name's semaphore, and answers cancelled when the pool is stopped while it waits. unlockWorker
 * releases the semaphore only when this plugin holds the name.
 */
package app.backup;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.Semaphore;

public final class WorkerLockRunner implements Runnable {
    public final BackupFolderPlugin plugin;
    public final String name;
    public final MethodCall call;
    public final MethodChannel.Result result;

    public WorkerLockRunner(final BackupFolderPlugin plugin, final String name, final MethodCall call, final MethodChannel.Result result) {
        this.plugin = plugin;
        this.name = name;
        this.call = call;
        this.result = result;
    }

    @Override
    public final void run() {
        final Semaphore lock = "session".equals(this.name) ? BackupFolderPlugin.sessionLock : BackupFolderPlugin.backupLock;
        if ("lockWorker".equals(this.call.method)) {
            try {
                lock.acquire();
            }
            catch (final InterruptedException e) {
                this.plugin.mainHandler.post(new ResultReporter(this.result, 2));
                return;
            }
            this.plugin.lockedWorkers.add(this.name);
        }
        else if (this.plugin.lockedWorkers.remove(this.name)) {
            lock.release();
        }
        this.plugin.mainHandler.post(new ResultReporter(this.result, 1));
    }
}
