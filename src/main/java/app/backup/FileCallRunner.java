/*
 * Runs one file call on the plugin's single executor and posts its reply on the main thread: the
 * value on success, "exists" when the target name is taken, and folder_access for any other
 * failure.
 */
package app.backup;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class FileCallRunner implements Runnable {
    public final BackupFolderPlugin plugin;
    public final MethodCall call;
    public final MethodChannel.Result result;

    public FileCallRunner(final BackupFolderPlugin plugin, final MethodCall call, final MethodChannel.Result result) {
        this.plugin = plugin;
        this.call = call;
        this.result = result;
    }

    @Override
    public final void run() {
        final MethodChannel.Result result = this.result;
        try {
            final Object value = this.plugin.handleFileCall(this.call);
            this.plugin.mainHandler.post(() -> result.success(value));
        }
        catch (final Exception e) {
            if ("exists".equals(e.getMessage())) {
                this.plugin.mainHandler.post(() -> result.error("exists", "A file with this name already exists.", null));
            }
            else {
                this.plugin.mainHandler.post(new ResultReporter(result, 0));
            }
        }
    }
}
