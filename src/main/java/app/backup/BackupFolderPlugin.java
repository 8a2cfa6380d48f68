/*
 * Gives a method channel access to a user-chosen backup folder through the Storage Access
 * Framework: it picks a document tree, then lists, reads and writes files under it. onMethodCall
 * answers pickDirectory at once, hands lockWorker and unlockWorker to the cached pool, and queues
 * every other call on the single-thread executor, where tasks run one at a time in order.
 * handleFileCall carries out the file methods. A write uses a handle: createFile opens a temporary
 * document, writeChunk appends to it, and closeWrite renames it or abortWrite deletes it. A read
 * uses a reader id: openReader, repeated readNext, then closeReader.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

public final class BackupFolderPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {
    /**
     * The channel is registered under this name in onAttachedToEngine, and the calling side must
     * use the same string.
     */
    private static final String CHANNEL = "ghostdeploy/backup_folders";
    /**
     * This is the largest writeChunk payload, 1048576 bytes. A larger array is rejected before any
     * of its bytes is written.
     */
    private static final int MAX_CHUNK_SIZE = 1048576;
    /**
     * This is the readNext buffer size, so each call returns at most 262144 bytes.
     */
    private static final int MAX_READ_SIZE = 262144;
    /**
     * onActivityResult uses this request code to recognise the picker's result. It ignores every
     * other code.
     */
    private static final int PICK_DIRECTORY = 4713;
    public Activity activity;
    public ActivityPluginBinding activityBinding;
    public MethodChannel channel;
    public Context context;
    public final ExecutorService ioExecutor;
    /**
     * Holds worker lock names. onDetachedFromEngine releases sessionLock for "session" and
     * backupLock for any other name, then clears the set.
     */
    public final ConcurrentHashMap.KeySetView<String, Boolean> lockedWorkers;
    /**
     * Maps a random UUID reader id to an open input stream. openReader adds entries and
     * closeReader removes them.
     */
    public final HashMap<String, FileInputStream> openReaders;
    /**
     * A non-null value means a picker reply is still waiting. pickDirectory uses it to refuse a
     * second picker as busy.
     */
    public MethodChannel.Result pendingFolderResult;
    /**
     * Maps a write handle to its PendingWrite. createFile adds an entry, writeChunk only looks it
     * up, and closeWrite and abortWrite remove it.
     */
    public final HashMap<String, PendingWrite> pendingWrites;
    public final ExecutorService singleExecutor;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each semaphore has one permit, so it has at most one holder at a time. Because they are
     * static, every instance of the plugin shares them.
     */
    public static final Semaphore backupLock = new Semaphore(1);
    public static final Semaphore sessionLock = new Semaphore(1);

    public BackupFolderPlugin() {
        this.lockedWorkers = ConcurrentHashMap.newKeySet();
        this.ioExecutor = Executors.newCachedThreadPool();
        this.singleExecutor = Executors.newSingleThreadExecutor();
        this.pendingWrites = new HashMap<>();
        this.openReaders = new HashMap<>();
    }

    /**
     * Walks a folder tree and appends one map for each file: its "/"-joined path from the walk
     * root, its document uri string as handle, its size and its modified time. A folder gets no
     * entry of its own. The walk goes into it with its name and "/" added to the prefix. All
     * recursion levels fill the same results list.
     */
    public final void collectFiles(final Uri uri, final String prefix, final ArrayList<Map<String, Object>> results, final int depth, final List<String> excludes) {
        // The limits are checked only when a folder is entered. The root is depth 0, so a folder
        // 101 levels down aborts the whole walk. One large folder can push results past 100000
        // before the next check.
        if (depth > 100 || results.size() > 100000) {
            throw new IllegalStateException();
        }
        for (final Map<String, Object> entry : this.listChildren(uri)) {
            final String name = (String)entry.get("name");
            // Each name from the provider is validated, so a name with a slash, backslash or
            // colon, or "." or "..", fails the listing instead of producing a bad path.
            validateName(name);
            // Each exclude is a glob in which only * is special. Split with -1 keeps empty ends,
            // so "*.tmp" becomes "" and ".tmp". Each piece is quoted, and they are joined with
            // ".*", which matches any name that ends in a literal ".tmp". The match is against the
            // bare name, not the path. A match skips a file, or a folder with everything under it.
            if (excludes.stream().anyMatch((final String pattern) -> name.matches(Arrays.stream(pattern.split("\\*", -1)).map(new QuotePatternMapper()).collect(Collectors.joining(".*"))))) {
                continue;
            }
            final String path = prefix.concat(name);
            final Uri childUri = (Uri)entry.get("uri");
            if (Boolean.TRUE.equals(entry.get("directory"))) {
                this.collectFiles(childUri, path.concat("/"), results, depth + 1, excludes);
            }
            else {
                final HashMap<String, Object> file = new HashMap<String, Object>();
                file.put("path", path);
                file.put("handle", childUri.toString());
                file.put("size", entry.get("size"));
                file.put("modified", entry.get("modified"));
                results.add(file);
            }
        }
    }

    /**
     * Scans the folder's listing for an exact, case-sensitive name and returns null when none
     * matches. Each call queries the provider again, so it sees the folder's current contents.
     */
    public final Uri findChild(final Uri uri, final String name) {
        for (final Map<String, Object> child : this.listChildren(uri)) {
            if (name.equals(child.get("name"))) {
                return (Uri)child.get("uri");
            }
        }
        return null;
    }

    /**
     * Returns the direct children of a folder as maps with uri, name, directory, size and
     * modified. The cursor column indexes below follow the projection order.
     */
    public final ArrayList<Map<String, Object>> listChildren(final Uri uri) {
        final ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        final String[] projection = { "document_id", "_display_name", "mime_type", "_size", "last_modified" };
        final Cursor cursor = this.context.getContentResolver().query(childrenUri, projection, null, null, null);
        try {
            if (cursor == null) {
                throw new IllegalStateException();
            }
            while (cursor.moveToNext()) {
                final HashMap<String, Object> child = new HashMap<String, Object>();
                child.put("uri", DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
                child.put("name", cursor.getString(1));
                // A child counts as a folder only when its MIME type is the document-directory
                // type.
                child.put("directory", "vnd.android.document/directory".equals(cursor.getString(2)));
                child.put("size", cursor.getLong(3));
                child.put("modified", cursor.getLong(4));
                list.add(child);
            }
        }
        catch (final Throwable error) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (final Throwable suppressed) {
                    error.addSuppressed(suppressed);
                }
            }
            throw error;
        }
        cursor.close();
        return list;
    }

    /**
     * Runs one file method by name. It returns null, an id string, a file list or a byte array.
     * Every failure is thrown to the caller, and an unknown method throws
     * IllegalArgumentException.
     */
    public final Serializable handleFileCall(final MethodCall call) throws IOException {
        final String method = call.method;
        switch (method) {
            case "closeWrite": {
                // The entry is removed before any work is done, so a failed close cannot be tried
                // again with the same handle.
                final PendingWrite write = this.pendingWrites.remove(call.argument("handle"));
                if (write == null) {
                    throw new IllegalStateException();
                }
                try {
                    final String name = write.displayName;
                    final OutputStream stream = write.stream;
                    stream.flush();
                    stream.close();
                    // If a sibling with the final name has appeared since createFile, the write
                    // fails with "exists" instead of renaming over it.
                    if (this.findChild(write.parentUri, name) != null) {
                        throw new IllegalStateException("exists");
                    }
                    if (DocumentsContract.renameDocument(this.context.getContentResolver(), write.documentUri, name) == null) {
                        throw new IllegalStateException();
                    }
                    return null;
                }
                catch (final Exception e) {
                    // Any failure, including a null result from the rename, deletes the temporary
                    // document, so no partial file stays in the folder.
                    DocumentsContract.deleteDocument(this.context.getContentResolver(), write.documentUri);
                    throw e;
                }
            }
            case "listDirectory": {
                final ArrayList<Map<String, Object>> files = new ArrayList<>();
                final List<String> excludes = call.argument("excludes");
                // The root must be a content tree uri. Missing excludes count as none, so nothing
                // is skipped.
                this.collectFiles(toDocumentUri(call.argument("root")), "", files, 0, excludes == null ? Collections.emptyList() : excludes);
                return files;
            }
            case "abortWrite": {
                final PendingWrite write = this.pendingWrites.remove(call.argument("handle"));
                // An unknown or already-finished handle does nothing and returns null, so aborting
                // twice is harmless.
                if (write != null) {
                    write.stream.close();
                    DocumentsContract.deleteDocument(this.context.getContentResolver(), write.documentUri);
                }
                return null;
            }
            case "readNext": {
                final FileInputStream stream = this.openReaders.get(call.argument("reader"));
                if (stream == null) {
                    throw new IllegalArgumentException();
                }
                final byte[] buffer = new byte[MAX_READ_SIZE];
                // One read can return fewer bytes than the buffer holds, so the copy is cut to the
                // count read. At end of stream an empty array is returned.
                final int read = stream.read(buffer);
                if (read < 0) {
                    return new byte[0];
                }
                return Arrays.copyOf(buffer, read);
            }
            case "writeChunk": {
                // This uses get, not remove, so the handle stays open for later chunks.
                final PendingWrite write = this.pendingWrites.get(call.argument("handle"));
                if (write == null) {
                    throw new IllegalStateException();
                }
                final byte[] bytes = call.argument("bytes");
                if (bytes.length > MAX_CHUNK_SIZE) {
                    throw new IllegalArgumentException();
                }
                write.stream.write(bytes);
                return null;
            }
            case "closeReader": {
                // An unknown reader id is ignored, so closing twice is harmless.
                final FileInputStream stream = this.openReaders.remove(call.argument("reader"));
                if (stream != null) {
                    stream.close();
                }
                return null;
            }
            case "openReader": {
                final Uri uri = Uri.parse(call.argument("handle"));
                // Only content uris are opened. Closing the AutoCloseInputStream that wraps the
                // descriptor also closes the descriptor.
                if (!"content".equals(uri.getScheme())) {
                    throw new IllegalArgumentException();
                }
                final ParcelFileDescriptor descriptor = this.context.getContentResolver().openFileDescriptor(uri, "r");
                if (descriptor == null) {
                    throw new IOException("File unavailable");
                }
                final String readerId = UUID.randomUUID().toString();
                this.openReaders.put(readerId, new ParcelFileDescriptor.AutoCloseInputStream(descriptor));
                return readerId;
            }
            case "createFile": {
                // Splitting with -1 keeps empty segments, so "a//b" or a trailing "/" produces an
                // empty part that validateName rejects. Every part is checked before any folder is
                // created.
                final String[] parts = ((String)call.argument("path")).split("/", -1);
                for (final String part : parts) {
                    validateName(part);
                }
                Uri parent = toDocumentUri(call.argument("root"));
                // Every part except the last is a folder. An existing child with that name is
                // reused, otherwise a new folder is created. For example, "x/y/f.bin" ensures x,
                // then y inside x, then opens f.bin in y.
                for (int index = 0; index < parts.length - 1; index++) {
                    final Uri existing = this.findChild(parent, parts[index]);
                    if (existing == null) {
                        parent = DocumentsContract.createDocument(this.context.getContentResolver(), parent, "vnd.android.document/directory", parts[index]);
                    }
                    else {
                        parent = existing;
                    }
                }
                final String name = parts[parts.length - 1];
                if (this.findChild(parent, name) == null) {
                    // Data goes to a temporary document that closeWrite renames to the final name.
                    final Uri documentUri = DocumentsContract.createDocument(this.context.getContentResolver(), parent, "application/octet-stream", ".ghostdeploy-partial-" + UUID.randomUUID());
                    if (documentUri == null) {
                        throw new IllegalStateException();
                    }
                    final OutputStream stream = this.context.getContentResolver().openOutputStream(documentUri, "w");
                    if (stream == null) {
                        throw new IllegalStateException();
                    }
                    // The handle is a separate random id, not the document uri.
                    final String writeId = UUID.randomUUID().toString();
                    this.pendingWrites.put(writeId, new PendingWrite(documentUri, parent, name, stream));
                    return writeId;
                }
                // When the final name already exists, nothing is created, and the call fails with
                // "exists".
                throw new IllegalStateException("exists");
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Accepts only one non-empty path segment. It throws IllegalArgumentException for null, "",
     * "." or "..", and for any name containing "/", "\" or ":".
     */
    public static void validateName(final String name) {
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name) || name.contains("/") || name.contains("\\") || name.contains(":")) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Turns a picked tree uri string into the document uri of the tree's root, which listChildren
     * and createDocument can use as a parent. A non-content uri or a non-tree uri is rejected.
     */
    public static Uri toDocumentUri(final String treeUri) {
        final Uri uri = Uri.parse(treeUri);
        if (!"content".equals(uri.getScheme()) || !DocumentsContract.isTreeUri(uri)) {
            throw new IllegalArgumentException();
        }
        return DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
    }

    @Override
    public final boolean onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Returns false for another request code, or when no reply is waiting, so the result is
        // left to other handlers.
        if (requestCode != PICK_DIRECTORY) {
            return false;
        }
        final MethodChannel.Result pendingFolderResult = this.pendingFolderResult;
        if (pendingFolderResult == null) {
            return false;
        }
        // The reply is cleared before it is answered, so a new pickDirectory can be accepted from
        // then on.
        this.pendingFolderResult = null;
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            try {
                final Uri data = intent.getData();
                // Only the read and write grants among the result's flags are passed on. Keeping
                // the grant makes the stored uri string usable later. If this fails, the reply is a
                // permission error, not success.
                this.context.getContentResolver().takePersistableUriPermission(data, intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                pendingFolderResult.success(data.toString());
                return true;
            }
            catch (Exception ex) {
                pendingFolderResult.error("permission", "Unable to retain access to this folder.", null);
                return true;
            }
        }
        // A cancelled picker, or a result with no uri, replies with success and null, not with an
        // error.
        pendingFolderResult.success(null);
        return true;
    }

    @Override
    public final void onAttachedToActivity(final ActivityPluginBinding activityBinding) {
        // The activity is kept so that pickDirectory can start the picker. This object is added to
        // the binding's activity result listeners, and both detach methods remove it again.
        this.activityBinding = activityBinding;
        this.activity = activityBinding.getActivity();
        activityBinding.addActivityResultListener(this);
    }

    @Override
    public final void onAttachedToEngine(final FlutterPluginBinding binding) {
        this.context = binding.getApplicationContext();
        this.channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromActivity() {
        final ActivityPluginBinding activityBinding = this.activityBinding;
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
        }
        this.activityBinding = null;
        this.activity = null;
        final MethodChannel.Result pendingFolderResult = this.pendingFolderResult;
        if (pendingFolderResult != null) {
            pendingFolderResult.error("cancelled", "Folder picker closed.", null);
            this.pendingFolderResult = null;
        }
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        final ActivityPluginBinding activityBinding = this.activityBinding;
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
        }
        this.activityBinding = null;
        this.activity = null;
    }

    @Override
    public final void onDetachedFromEngine(final FlutterPluginBinding binding) {
        this.channel.setMethodCallHandler(null);
        this.singleExecutor.execute(new OpenFilesCloser(this));
        this.singleExecutor.shutdown();
        this.ioExecutor.shutdownNow();
        for (final String worker : this.lockedWorkers) {
            (worker.equals("session") ? BackupFolderPlugin.sessionLock : BackupFolderPlugin.backupLock).release();
        }
        this.lockedWorkers.clear();
    }

    /**
     * pickDirectory runs on the calling thread, because it needs the activity. All other methods
     * go to an executor.
     */
    @Override
    public final void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        final String method = call.method;
        if (method.equals("pickDirectory")) {
            // Without an attached activity there is nothing to start the picker from, so the call
            // fails with "foreground".
            if (this.activity == null) {
                result.error("foreground", "Choose a folder while the app is open.", null);
                return;
            }
            // Only one picker can be open at a time. The reply is saved here and answered later in
            // onActivityResult or onDetachedFromActivity.
            if (this.pendingFolderResult == null) {
                this.pendingFolderResult = result;
                final Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                this.activity.startActivityForResult(intent, PICK_DIRECTORY);
                return;
            }
            result.error("busy", "A folder picker is already open.", null);
            return;
        }
        else {
            // Lock calls go to the cached pool instead of the single executor's queue, so they
            // never sit in line with file calls.
            if (!method.equals("lockWorker") && !method.equals("unlockWorker")) {
                this.singleExecutor.execute(new FileCallRunner(this, call, result));
                return;
            }
            final String name = call.argument("name");
            // Only "session" and "backup" are accepted, one for each static semaphore.
            if (!"session".equals(name) && !"backup".equals(name)) {
                result.error("lock", "Invalid worker lock.", null);
                return;
            }
            this.ioExecutor.execute(new WorkerLockRunner(this, name, call, result));
            return;
        }
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(final ActivityPluginBinding binding) {
        // Reattaching repeats the attach steps, so the activity is stored again and this object is
        // added to the binding's set again.
        this.onAttachedToActivity(binding);
    }
}
