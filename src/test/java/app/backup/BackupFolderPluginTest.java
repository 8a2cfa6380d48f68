/*
 * Checks BackupFolderPlugin through its channel under Robolectric, each test over a fresh
 * temporary folder that FolderDocumentsProvider serves through the Host of BackupFolderExample.
 * attach builds a Host before each test and detach tears it down afterwards, unless the test has
 * already shut the plugin's executor. Tests send only channel calls, then look at the folder on
 * disk directly, so they check both the replies and the files the provider side ends up with.
 * Error cases compare only the reply's code, while ok asserts that there is no code and shows the
 * message when there is one.
 */
package app.backup;

import static app.backup.BackupFolderExample.Host;
import static app.backup.BackupFolderExample.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger.Reply;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupFolderPluginTest {
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private File folder;
    private Host host;
    private String root;

    @Before
    public void attach() {
        this.folder = this.temp.getRoot();
        this.host = new Host(this.folder);
        // The tree uri is used straight away as the root argument, so only the picker test goes
        // through pickDirectory.
        this.root = this.host.tree;
    }

    @After
    public void detach() {
        // A test that already detached has shut the executor, and this check keeps it from being
        // detached a second time.
        if (!this.host.plugin.singleExecutor.isShutdown()) {
            this.host.detach();
        }
    }

    private static Object ok(final Reply reply) {
        assertTrue(reply.done);
        // The code must be null for success; on failure the reply's message becomes the
        // assertion's message.
        assertNull(reply.message, reply.code);
        return reply.value;
    }

    private static String error(final Reply reply) {
        assertTrue(reply.done);
        // Returns null for a success, so assertEquals with an expected code also fails when the
        // call succeeds.
        return reply.code;
    }

    private File write(final String path, final byte[] bytes) throws IOException {
        final File file = new File(this.folder, path);
        // Parents are made first so that nested paths such as docs/deep/b.txt can be written in
        // one step.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    private List<String> names(final String path) {
        // File.list gives names in no fixed order; these tests only expect zero or one name.
        return Arrays.asList(new File(this.folder, path).list());
    }

    @Test
    public void pickDirectoryAnswersThePickedTreeAndKeepsItsGrant() {
        assertEquals(this.root, ok(this.host.pick()));
        assertEquals(Uri.parse(this.root), RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // A second pickDirectory while the first is still waiting is answered busy, and cancelling
        // the picker answers the first with a null value.
        final Reply first = this.host.post("pickDirectory");
        assertEquals("busy", error(this.host.post("pickDirectory")));
        this.host.answerPicker(Activity.RESULT_CANCELED, null);
        assertNull(ok(first));

        final Reply waiting = this.host.post("pickDirectory");
        // Leaving the activity answers the waiting pick as cancelled, and any later pick as
        // foreground.
        this.host.plugin.onDetachedFromActivity();
        assertEquals("cancelled", error(waiting));
        assertEquals("foreground", error(this.host.post("pickDirectory")));
    }

    @Test
    public void listDirectoryWalksTheTreeAndSkipsExcludes() throws IOException {
        this.write("a.txt", new byte[3]);
        this.write("docs/deep/b.txt", new byte[5]);
        this.write("docs/c.tmp", new byte[1]);
        this.write("cache/d.txt", new byte[1]);

        // Four files are written: "*.tmp" drops docs/c.tmp and "cache" drops the whole cache
        // folder, leaving a.txt and docs/deep/b.txt, so 2 entries, with size as a Long (5L).
        final List<?> files = (List<?>)ok(this.host.send("listDirectory", "root", this.root, "excludes", List.of("*.tmp", "cache")));
        assertEquals(2, files.size());
        final Map<?, ?> deep = (Map<?, ?>)files.stream().filter(file -> "docs/deep/b.txt".equals(((Map<?, ?>)file).get("path"))).findFirst().get();
        assertEquals(5L, deep.get("size"));
        assertTrue(((String)deep.get("handle")).startsWith("content://"));

        // A root that is not the document tree is answered folder_access.
        assertEquals("folder_access", error(this.host.send("listDirectory", "root", "file:///tmp")));
    }

    @Test
    public void writeMakesFoldersAndRenamesTheTemporaryDocument() throws IOException {
        final Object handle = ok(this.host.send("createFile", "root", this.root, "path", "x/y/f.bin"));
        ok(this.host.send("writeChunk", "handle", handle, "bytes", new byte[] {1, 2}));
        ok(this.host.send("writeChunk", "handle", handle, "bytes", new byte[] {3}));
        // 1048577 bytes is one more than 1 MiB and is refused, while the bytes already written
        // stay, so the file is still 1, 2, 3.
        assertEquals("folder_access", error(this.host.send("writeChunk", "handle", handle, "bytes", new byte[1048577])));
        ok(this.host.send("closeWrite", "handle", handle));

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(this.folder, "x/y/f.bin").toPath()));
        // Only f.bin is left in x/y, so the temporary document was renamed rather than copied.
        assertEquals(List.of("f.bin"), this.names("x/y"));
        assertEquals("exists", error(this.host.send("createFile", "root", this.root, "path", "x/y/f.bin")));
    }

    @Test
    public void createFileRefusesBadSegmentsBeforeMakingFolders() {
        // Each path holds an empty, ".", "..", backslash, colon or trailing empty segment; the
        // check at 439 proves that not even the first folder was made.
        for (final String path : List.of("a//f", "a/./f", "a/../f", "a/b\\c", "a/b:c", "a/")) {
            assertEquals(path, "folder_access", error(this.host.send("createFile", "root", this.root, "path", path)));
        }
        assertEquals(List.of(), this.names(""));
    }

    @Test
    public void unfinishedWritesLeaveNoTemporaryDocument() throws IOException {
        final Object aborted = ok(this.host.send("createFile", "root", this.root, "path", "f.bin"));
        ok(this.host.send("abortWrite", "handle", aborted));
        // Aborting a handle that is already aborted is still answered as a success.
        ok(this.host.send("abortWrite", "handle", aborted));
        assertEquals(List.of(), this.names(""));

        final Object raced = ok(this.host.send("createFile", "root", this.root, "path", "f.bin"));
        // The target name is taken on disk after createFile, so closeWrite answers exists and the
        // temporary document is gone, leaving only this f.bin.
        this.write("f.bin", new byte[] {9});
        assertEquals("exists", error(this.host.send("closeWrite", "handle", raced)));
        assertEquals(List.of("f.bin"), this.names(""));
    }

    @Test
    public void readerReturnsTheFileInBoundedChunks() throws IOException {
        // 262144 + 10 bytes come back as one full 262144-byte chunk, then the last 10 bytes, then
        // an empty array at the end.
        final byte[] bytes = new byte[262144 + 10];
        Arrays.fill(bytes, (byte)7);
        this.write("r.bin", bytes);
        final Map<?, ?> file = (Map<?, ?>)((List<?>)ok(this.host.send("listDirectory", "root", this.root))).get(0);

        final Object reader = ok(this.host.send("openReader", "handle", file.get("handle")));
        assertEquals(262144, ((byte[])ok(this.host.send("readNext", "reader", reader))).length);
        assertArrayEquals(new byte[] {7, 7, 7, 7, 7, 7, 7, 7, 7, 7}, (byte[])ok(this.host.send("readNext", "reader", reader)));
        assertEquals(0, ((byte[])ok(this.host.send("readNext", "reader", reader))).length);
        ok(this.host.send("closeReader", "reader", reader));
        // Closing a reader twice succeeds, but reading from it afterwards is answered
        // folder_access.
        ok(this.host.send("closeReader", "reader", reader));
        assertEquals("folder_access", error(this.host.send("readNext", "reader", reader)));
    }

    @Test
    public void workerLockHasOneHolderAcrossInstances() {
        // Only session and backup are lock names; any other is answered with lock.
        assertEquals("lock", error(this.host.send("lockWorker", "name", "other")));
        ok(this.host.send("lockWorker", "name", "backup"));
        // A second Host holds a second plugin instance, yet it blocks on the same static
        // semaphore; still waiting after 300 ms shows that.
        final Host other = new Host(this.folder);
        final Reply waiting = other.post("lockWorker", "name", "backup");
        assertFalse(await(waiting, 300).done);
        ok(this.host.send("unlockWorker", "name", "backup"));
        ok(await(waiting, 10000));
        ok(other.send("unlockWorker", "name", "backup"));
        other.detach();
    }

    @Test
    public void engineDetachReleasesLocksAndAbortsWrites() throws InterruptedException {
        ok(this.host.send("lockWorker", "name", "session"));
        final Object handle = ok(this.host.send("createFile", "root", this.root, "path", "f.bin"));
        final Host other = new Host(this.folder);
        final Reply waiting = other.post("lockWorker", "name", "session");
        assertFalse(await(waiting, 300).done);

        this.host.detach();
        // Detaching shuts the single executor, whose last task deletes the temporary document, so
        // the folder is checked only after termination; the session lock the host held reaches the
        // other Host.
        assertTrue(this.host.plugin.singleExecutor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(List.of(), this.names(""));
        ok(await(waiting, 10000));

        final Host third = new Host(this.folder);
        // other holds session, so this call blocks until third detaches and stops its pool, which
        // answers it cancelled.
        final Reply cancelled = third.post("lockWorker", "name", "session");
        third.detach();
        assertEquals("cancelled", error(await(cancelled, 10000)));
        other.detach();
        // After engine detach the handler is gone, so the messenger itself answers missing_plugin.
        assertEquals("missing_plugin", error(this.host.post("closeWrite", "handle", handle)));
    }
}
