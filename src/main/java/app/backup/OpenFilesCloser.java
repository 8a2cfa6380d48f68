/*
 * Runs last on the plugin's single executor when the engine detaches: aborts every unfinished
 * write as abortWrite does, deleting its temporary document, and closes every open reader.
 */
package app.backup;

import android.provider.DocumentsContract;

import java.io.FileInputStream;

public final class OpenFilesCloser implements Runnable {
    public final BackupFolderPlugin plugin;

    public OpenFilesCloser(final BackupFolderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        for (final PendingWrite write : this.plugin.pendingWrites.values()) {
            try {
                write.stream.close();
                DocumentsContract.deleteDocument(this.plugin.context.getContentResolver(), write.documentUri);
            }
            catch (final Exception ignored) {
                // The next write is still aborted.
            }
        }
        for (final FileInputStream reader : this.plugin.openReaders.values()) {
            try {
                reader.close();
            }
            catch (final Exception ignored) {
                // The next reader is still closed.
            }
        }
        this.plugin.pendingWrites.clear();
        this.plugin.openReaders.clear();
    }
}
