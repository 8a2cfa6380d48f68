/*
 * Stand-in for the device's documents provider: serves one folder of this machine's disk as a
 * document tree. The root document's id is "root"; every other id is "root/" and the path below
 * the folder. A plain ContentProvider, because under Robolectric DocumentsProvider's own query
 * throws.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FolderDocumentsProvider extends ContentProvider {
    public static final String ROOT_ID = "root";
    public File root;

    private File toFile(final String documentId) {
        return new File(this.root, documentId.substring(ROOT_ID.length()));
    }

    private static String childId(final String parentId, final String name) {
        return parentId + "/" + name;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // Every query lists the children of the id's folder and ignores selection and sort order,
        // whereas DocumentsProvider answers a plain document uri with that document's own row.
        final String parentId = DocumentsContract.getDocumentId(uri);
        final MatrixCursor cursor = new MatrixCursor(projection);
        final File[] children = this.toFile(parentId).listFiles();
        if (children == null) {
            return cursor;
        }
        for (final File child : children) {
            final Object[] row = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
                switch (projection[index]) {
                    case DocumentsContract.Document.COLUMN_DOCUMENT_ID:
                        row[index] = childId(parentId, child.getName());
                        break;
                    case DocumentsContract.Document.COLUMN_DISPLAY_NAME:
                        row[index] = child.getName();
                        break;
                    case DocumentsContract.Document.COLUMN_MIME_TYPE:
                        row[index] = child.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
                        break;
                    case DocumentsContract.Document.COLUMN_SIZE:
                        row[index] = child.length();
                        break;
                    case DocumentsContract.Document.COLUMN_LAST_MODIFIED:
                        row[index] = child.lastModified();
                        break;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        final File file = this.toFile(DocumentsContract.getDocumentId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        // No grant on the tree uri is checked here, unlike DocumentsProvider's call, which
        // enforces the caller's permission before acting.
        final Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        final String documentId = DocumentsContract.getDocumentId(uri);
        final File file = this.toFile(documentId);
        final String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        final Bundle out = new Bundle();
        try {
            switch (method) {
                case "android:createDocument": {
                    final File created = new File(file, name);
                    final boolean made = DocumentsContract.Document.MIME_TYPE_DIR.equals(extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE)) ? created.mkdir() : created.createNewFile();
                    if (!made) {
                        throw new IllegalStateException("Unable to create " + created);
                    }
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, childId(documentId, name)));
                    return out;
                }
                case "android:renameDocument": {
                    final File renamed = new File(file.getParentFile(), name);
                    if (renamed.exists() || !file.renameTo(renamed)) {
                        throw new IllegalStateException("Unable to rename " + file);
                    }
                    final String parentId = documentId.substring(0, documentId.lastIndexOf('/'));
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, childId(parentId, name)));
                    return out;
                }
                case "android:deleteDocument": {
                    if (!file.delete()) {
                        throw new IllegalStateException("Unable to delete " + file);
                    }
                    return out;
                }
                default:
                    throw new UnsupportedOperationException(method);
            }
        }
        catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType(final Uri uri) {
        // The type is always null in this stub, whereas DocumentsProvider answers with the
        // document's MIME type.
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
