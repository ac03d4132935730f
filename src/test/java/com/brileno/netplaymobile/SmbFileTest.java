/*
 * Starts a real smbd bound to loopback before the tests and kills it afterwards. Its configuration
 * points every state folder into one temporary tree and shares a read-only guest folder holding a
 * 4096-byte file. The tests then open, read, seek and close that file through vssmbfile, and try
 * to open a missing file.
 */
package com.brileno.netplaymobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * vssmbfile against a real Samba server (Debian's smbd), started here on 127.0.0.1 with a
 * configuration that keeps all its state in a temporary folder and shares one folder to guests.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbFileTest {
    /**
     * Holds every folder smbd writes, so deleting it removes all the server's state.
     */
    private static Path root;
    /**
     * Filled with (byte)(i * 7), so different offsets hold different bytes. For example, offset
     * 1000 holds 7000 mod 256, which is 88.
     */
    private static final byte[] CLIP = new byte[4096];

    @BeforeClass
    public static void startSmbd() throws Exception {
        // The guest reads as "nobody", so the folders must be open to others.
        root = Files.createTempDirectory("smbd", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
        Path share = Files.createDirectories(root.resolve("share"));
        for (int i = 0; i < CLIP.length; i++) {
            CLIP[i] = (byte) (i * 7);
        }
        Files.write(share.resolve("clip.ts"), CLIP);
        StringBuilder conf = new StringBuilder("[global]\n");
        // Each directory setting gets its own folder, named with hyphens for spaces. The pid
        // directory becomes pid-directory, where stopSmbd reads the pid.
        for (String folder : new String[] {"lock directory", "state directory", "cache directory", "private dir",
                "pid directory", "ncalrpc dir"}) {
            conf.append(folder).append(" = ").append(Files.createDirectories(root.resolve(folder.replace(' ', '-')))).append('\n');
        }
        conf.append("log file = ").append(root.resolve("log")).append('\n')
                .append("server role = standalone server\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n")
                .append("smb ports = 445\nserver min protocol = NT1\nmap to guest = Bad User\n")
                .append("load printers = no\nprintcap name = /dev/null\ndisable spoolss = yes\n")
                .append("[media]\npath = ").append(share).append("\nread only = yes\nguest ok = yes\n");
        Path confFile = Files.writeString(root.resolve("smb.conf"), conf);
        // With -D, smbd forks and the parent exits 0. That does not mean the port is listening
        // yet, so the port is probed next.
        assertEquals(0, new ProcessBuilder("/usr/sbin/smbd", "-D", "-s", confFile.toString()).inheritIO().start().waitFor());
        // The loop probes up to 101 times, 50 ms apart. If the port still refuses after that, the
        // last connection error is thrown.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", 445)) {
                return;
            } catch (java.io.IOException notYet) {
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopSmbd() throws Exception {
        // The pid file is the one named in the pid directory setting above.
        String pid = Files.readString(root.resolve("pid-directory/smbd.pid")).trim();
        new ProcessBuilder("kill", pid).inheritIO().start().waitFor();
        // smbd's processes still remove their lock files as they end: a file gone mid-walk is
        // walked again.
        for (int i = 0; i < 100 && Files.exists(root); i++) {
            try (Stream<Path> files = Files.walk(root)) {
                // Reverse path order deletes a folder's children before the folder itself.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (UncheckedIOException stillEnding) {
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void opensReadsSeeksAndClosesAFileOnTheShare() {
        vssmbfile file = new vssmbfile();
        // Opening returns 1 on success.
        assertEquals(1, file.smbc_open("smb://127.0.0.1/media/clip.ts"));
        assertEquals(CLIP.length, file.smbc_fsize());
        byte[] start = file.smbc_read(100);
        assertEquals(100, file.smbc_lastread());
        assertArrayEquals(Arrays.copyOfRange(CLIP, 0, 100), start);

        // whence 0 seeks from the start of the file, and the new offset is returned.
        assertEquals(1000, file.smbc_lseek(1000, 0));
        byte[] later = file.smbc_read(16);
        assertEquals(16, file.smbc_lastread());
        assertArrayEquals(Arrays.copyOfRange(CLIP, 1000, 1016), later);
        // whence 1 counts from the current position, 2 from the end, as lseek does.
        assertEquals(1000, file.smbc_lseek(-16, 1));
        // Seeking back 16 bytes rereads the same 16 bytes.
        assertArrayEquals(later, file.smbc_read(16));
        // From the end, 4096 - 96 = 4000.
        assertEquals(4000, file.smbc_lseek(-96, 2));
        assertArrayEquals(Arrays.copyOfRange(CLIP, 4000, 4016), file.smbc_read(16));
        // Closing returns 0.
        assertEquals(0, file.smbc_close());
    }

    @Test
    public void aMissingFileDoesNotOpen() {
        // A missing file gives -1.
        assertEquals(-1, new vssmbfile().smbc_open("smb://127.0.0.1/media/missing.ts"));
    }
}
