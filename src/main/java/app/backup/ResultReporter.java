/*
 * Sends one reply to a callback when run, chosen by kind: 0 reports a folder_access error, 1
 * reports success with no value, and any other value reports a cancelled error.
 */
package app.backup;

import io.flutter.plugin.common.MethodChannel;

public final class ResultReporter implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;

    public ResultReporter(final MethodChannel.Result callback, final int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final MethodChannel.Result callback = this.callback;
        // Every value other than 0 or 1, negatives included, falls to the cancelled branch.
        switch (kind) {
            case 0: {
                callback.error("folder_access", "Folder access failed. Check permissions, free space and the selected destination.", null);
                return;
            }
            case 1: {
                callback.success(null);
                return;
            }
            default: {
                callback.error("cancelled", "Worker stopped.", null);
                return;
            }
        }
    }
}
