/*
 * Holds one unfinished write: the temporary document, the folder it sits in, the final name it
 * will get, and the open stream that takes its bytes.
 */
package app.backup;

import android.net.Uri;

import java.io.OutputStream;

public final class PendingWrite {
    public final Uri documentUri;
    public final String displayName;
    public final OutputStream stream;
    public final Uri parentUri;

    public PendingWrite(final Uri documentUri, final Uri parentUri, final String displayName, final OutputStream stream) {
        this.documentUri = documentUri;
        this.parentUri = parentUri;
        this.displayName = displayName;
        this.stream = stream;
    }
}
