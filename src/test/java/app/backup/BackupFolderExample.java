/*
 * The start: does the Flutter engine's part for BackupFolderPlugin, under Robolectric, over a
 * folder of this machine that the documents-provider stand-in serves. It attaches the plugin,
 * picks the folder, lists it, backs a local file up and reads it back, takes and gives back the
 * backup worker lock, and detaches, printing every reply.
 *
 * mvn -q test -Dtest=BackupFolderExample -Dfolder=DIR [-Dexcludes='*.tmp,cache'] [-Dfile=LOCAL -Dpath=a/b.bin]
 */
package app.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import device.FolderDocumentsProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.BinaryMessenger.Reply;
import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupFolderExample {
    /**
     * Every call goes on this channel; the messenger answers missing_plugin when no handler is
     * registered under it, as after engine detach.
     */
    static final String CHANNEL = "ghostdeploy/backup_folders";
    /**
     * The provider is created under this authority at 184 and the tree uri at 181 names it, so
     * every content uri the plugin resolves reaches FolderDocumentsProvider.
     */
    static final String AUTHORITY = "device.documents";

    /**
     * The engine's part: the provider over a folder, an activity, and a plugin attached to the
     * engine and to the activity binding.
     */
    static final class Host {
        /**
         * The plugin registers its handler here on attach; send calls that handler on the caller's
         * thread, and replies posted from executors arrive only once the main looper runs.
         */
        final BinaryMessenger messenger = new BinaryMessenger();
        final FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this.messenger);
        final ActivityPluginBinding activityBinding = new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get());
        final BackupFolderPlugin plugin = new BackupFolderPlugin();
        /**
         * Tree uri of the provider's root document; tests pass it directly as root, and pick hands
         * it back as the picked data.
         */
        final String tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, FolderDocumentsProvider.ROOT_ID).toString();

        Host(final File folder) {
            // root is set right after creation, before attach, because every query and file open
            // resolves document ids below it.
            Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(AUTHORITY).get().root = folder;
            this.plugin.onAttachedToEngine(this.engine);
            this.plugin.onAttachedToActivity(this.activityBinding);
        }

        /** Sends a call on the channel; the reply may still be open. */
        Reply post(final String method, final Object... keysAndValues) {
            // Arguments alternate key and value: post("listDirectory", "root", r) sends {root: r}.
            // An odd count throws on index + 1, and a non-String key throws on the cast.
            final Map<String, Object> arguments = new HashMap<>();
            for (int index = 0; index < keysAndValues.length; index += 2) {
                arguments.put((String)keysAndValues[index], keysAndValues[index + 1]);
            }
            // Returns as soon as the handler returns, often before the plugin has answered.
            return this.messenger.send(CHANNEL, new MethodCall(method, arguments));
        }

        /** Sends a call on the channel and waits for its reply. */
        Reply send(final String method, final Object... keysAndValues) {
            // Waits up to 10 seconds; on timeout the reply comes back with done false, which print
            // shows as no reply.
            return await(this.post(method, keysAndValues), 10000);
        }

        /** Hands the picker's result to the binding's listeners, as the engine does. */
        void answerPicker(final int resultCode, final Intent data) {
            // Every listener on the binding gets this result with request code 4713.
            this.activityBinding.onActivityResult(4713, resultCode, data);
        }

        /** Picks the folder as a person would in the device's picker. */
        Reply pick() {
            // The call is posted first so that a picker request is pending when the result arrives
            // at 212.
            final Reply reply = this.post("pickDirectory");
            // The grant flags include persistable, which the picker test checks the plugin keeps
            // among the application's persisted permissions.
            final Intent picked = new Intent().setData(Uri.parse(this.tree)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            this.answerPicker(Activity.RESULT_OK, picked);
            return await(reply, 10000);
        }

        /**
         * The activity goes first, as the engine does; engine detach then removes the channel
         * handler and shuts the plugin's single executor.
         */
        void detach() {
            this.plugin.onDetachedFromActivity();
            this.plugin.onDetachedFromEngine(this.engine);
        }
    }

    /** Runs the main looper, where replies are posted, until the reply comes or time is up. */
    static Reply await(final Reply reply, final long millis) {
        // Robolectric runs posted main-thread tasks only when the looper is idled, so the loop
        // idles it every 2 ms until the reply is done; await(reply, 300) returns undone while a
        // lock is held elsewhere.
        final long end = System.currentTimeMillis() + millis;
        while (!reply.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            }
            catch (final InterruptedException e) {
                // Restores the interrupt flag and returns the reply as it stands.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return reply;
    }

    /**
     * An error wins over any value; byte arrays print only their length, and lists print one line
     * per file.
     */
    static Reply print(final String method, final Reply reply) {
        if (!reply.done) {
            System.out.println(method + ": no reply");
        }
        else if (reply.code != null) {
            System.out.println(method + ": error " + reply.code + ": " + reply.message);
        }
        else if (reply.value instanceof byte[]) {
            System.out.println(method + ": " + ((byte[])reply.value).length + " bytes");
        }
        else if (!(reply.value instanceof List)) {
            System.out.println(method + ": " + reply.value);
        }
        else {
            final List<?> files = (List<?>)reply.value;
            System.out.println(method + ": " + files.size() + " files");
            for (final Object file : files) {
                // Each list entry is a map with path, size and handle; only the first two are
                // printed.
                System.out.println("  " + ((Map<?, ?>)file).get("path") + " " + ((Map<?, ?>)file).get("size") + " bytes");
            }
        }
        return reply;
    }

    @Test
    public void run() throws Exception {
        // Without -Dfolder the test prints usage and passes, so a plain run of the whole suite
        // does nothing here.
        final String folder = System.getProperty("folder", "");
        if (folder.isEmpty()) {
            System.out.println("Needs -Dfolder=DIR, the folder to back up to; optional: -Dexcludes='*.tmp,cache', -Dfile=LOCAL -Dpath=a/b.bin.");
            return;
        }
        final Host host = new Host(new File(folder).getAbsoluteFile());
        // Null when the picker answered null or an error, in which case backUp is skipped.
        final String root = (String)print("pickDirectory", host.pick()).value;
        final String excludes = System.getProperty("excludes", "");
        // Globs are split on commas without trimming, so "*.tmp, cache" gives " cache" with its
        // space.
        final List<String> globs = excludes.isEmpty() ? List.of() : Arrays.asList(excludes.split(","));
        print("listDirectory", host.send("listDirectory", "root", root, "excludes", globs));
        final String file = System.getProperty("file", "");
        final String path = System.getProperty("path", "");
        if (root != null && !file.isEmpty() && !path.isEmpty()) {
            backUp(host, root, Files.readAllBytes(new File(file).toPath()), path);
        }
        // Unlocking releases the semaphore only because this plugin took it in the line before.
        print("lockWorker backup", host.send("lockWorker", "name", "backup"));
        print("unlockWorker backup", host.send("unlockWorker", "name", "backup"));
        host.detach();
        System.out.println("detached");
    }

    private static void backUp(final Host host, final String root, final byte[] local, final String path) {
        final Reply created = print("createFile " + path, host.send("createFile", "root", root, "path", path));
        if (created.code != null) {
            return;
        }
        // Steps of 1 MiB, the largest chunk writeChunk accepts; 2.5 MiB gives chunks of 1048576,
        // 1048576 and 524288 bytes. The offset == 0 test sends one empty chunk for an empty file.
        for (int offset = 0; offset < local.length || offset == 0; offset += 1048576) {
            final byte[] chunk = Arrays.copyOfRange(local, offset, Math.min(local.length, offset + 1048576));
            // created.value is the write handle; a failed chunk is printed but the loop goes on.
            print("writeChunk", host.send("writeChunk", "handle", created.value, "bytes", chunk));
        }
        // closeWrite renames the temporary document to the path; an error there, such as exists,
        // stops before reading back.
        if (print("closeWrite", host.send("closeWrite", "handle", created.value)).code != null) {
            return;
        }
        Object handle = null;
        // The written file's read handle comes from a fresh listing, matched on path; if two
        // entries match, the last one wins.
        for (final Object entry : (List<?>)host.send("listDirectory", "root", root).value) {
            if (path.equals(((Map<?, ?>)entry).get("path"))) {
                handle = ((Map<?, ?>)entry).get("handle");
            }
        }
        final String reader = (String)print("openReader", host.send("openReader", "handle", handle)).value;
        final ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] bytes;
        // readNext answers an empty array at end of file, which ends the loop.
        do {
            bytes = (byte[])print("readNext", host.send("readNext", "reader", reader)).value;
            read.write(bytes, 0, bytes == null ? 0 : bytes.length);
        } while (bytes != null && bytes.length > 0);
        print("closeReader", host.send("closeReader", "reader", reader));
        // Arrays.equals compares length and every byte, so a lost or extra chunk shows as false.
        System.out.println("read back " + read.size() + " bytes of " + path + "; same as the local file: " + Arrays.equals(local, read.toByteArray()));
    }
}
