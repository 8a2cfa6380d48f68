/*
 * Runs last on the plugin's single executor when the engine detaches: aborts every unfinished
 * write as abortWrite does, deleting its temporary document, and closes every open reader.
 */
package app.backup;

import android.provider.DocumentsContract;

import java.io.InputStream;

public final class OpenFilesCloser implements Runnable {
    public final BackupFolderPlugin plugin;

    public OpenFilesCloser(final BackupFolderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        for (final Object value : this.plugin.pendingWrites.values()) {
            final PendingWrite write = (PendingWrite)value;
            try {
                write.stream.close();
                DocumentsContract.deleteDocument(this.plugin.context.getContentResolver(), write.documentUri);
            }
            catch (final Exception ignored) {
                // The next write is still aborted.
            }
        }
        for (final Object value : this.plugin.openReaders.values()) {
            try {
                ((InputStream)value).close();
            }
            catch (final Exception ignored) {
                // The next reader is still closed.
            }
        }
        this.plugin.pendingWrites.clear();
        this.plugin.openReaders.clear();
    }
}
