/*
 * Runs the end-to-end transfer tests by starting SenderPhone and ReceiverPhone as separate JUnit
 * processes on this JVM's class path. Each test makes its input files under a fresh work folder
 * and passes the mode, the file list and a shared air folder to both phones as system properties.
 * It then waits for each phone to exit with status 0, and each phone asserts its own side. The
 * receiver process is started first, and after each test any phone still running is killed.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Two phones, each the app under Robolectric in a JVM of its own (SenderPhone, ReceiverPhone):
 * the files go over TCP on 127.0.0.1, and Air carries what the radios would.
 */
public class TransferTest {
    /**
     * nanoTime keeps each test's work folder, air and logs apart from every other run's.
     */
    private final File work = new File("target/transfer-" + System.nanoTime()).getAbsoluteFile();
    private final List<Process> phones = new ArrayList<Process>();

    @After
    public void stop() {
        // Kills the phone processes after each test, so a phone stuck after a failed wait does not
        // outlive it.
        for (Process p : phones) p.destroyForcibly();
    }

    /** Two files (for a cancel, the second too big to be through before it), or a shared text. */
    private List<File> files(boolean huge, boolean text) throws Exception {
        List<File> files = new ArrayList<File>();
        File dir = new File(work, "files");
        dir.mkdirs();
        if (text) {
            files.add(new File(dir, "Shared_Text.txt"));
            Files.write(files.get(0).toPath(), "see you at 6".getBytes());
            return files;
        }
        if (huge) {
            files.add(new File(dir, "note.txt"));
            Files.write(files.get(0).toPath(), "hello".getBytes());
            File big = new File(dir, "huge.bin");
            try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
                // setLength gives huge.bin 2^30 bytes (1 GiB) without writing them, enough that a
                // cancel lands while it is still moving.
                raf.setLength(1L << 30);
            }
            files.add(big);
            return files;
        }
        // Fills 300 KiB with bytes from a generator seeded with 1, so photo.jpg is the same on
        // every run; note.txt gets hello.
        byte[] big = new byte[300 * 1024];
        new Random(1).nextBytes(big);
        for (String name : new String[] { "photo.jpg", "note.txt" }) {
            File f = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(name.equals("note.txt") ? "hello".getBytes() : big);
            }
            files.add(f);
        }
        return files;
    }

    private Process phone(Class<?> phone, String mode, List<File> files) throws Exception {
        StringBuilder paths = new StringBuilder();
        // Joins the paths with the platform path separator, which both phones split on.
        for (File f : files) paths.append(paths.length() == 0 ? "" : File.pathSeparator).append(f.getPath());
        // Each phone runs JUnitCore on its class with the loopback Wi-Fi Direct host, the air
        // folder, the mode and the files. Its output goes to a log named after the phone in the
        // work folder.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Xmx1g", "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.logging=stdout", "-Dsend.wifi.direct.host=127.0.0.1",
                "-Dsend.air=" + new File(work, "air"), "-Dsend.mode=" + mode,
                "-Dsend.files=" + paths, "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", phone.getName())
                .redirectErrorStream(true).redirectOutput(new File(work, phone.getSimpleName() + ".log")).start();
        phones.add(p);
        return p;
    }

    private void passed(Process phone) throws Exception {
        // A phone gets 240 s; if it is still running, waitFor returns false and the test fails.
        assertTrue(phone.waitFor(240, TimeUnit.SECONDS));
        // Exit status 0 means every assertion of that phone passed; the receiver's drop mode also
        // exits with 0, through halt.
        assertEquals("a phone failed, see " + work, 0, phone.exitValue());
    }

    /** Runs both phones to the end; each checks its own side. */
    private void transfer(String senderMode, String receiverMode) throws Exception {
        // The 1 GiB file is made only for the receiver's partial and cancel endings, and shared
        // text only when the sender mode is text.
        List<File> files = files(receiverMode.equals("partial") || receiverMode.equals("cancel"), senderMode.equals("text"));
        // The receiver starts first; it sits waiting for the sender's ssid on the air.
        Process receiver = phone(ReceiverPhone.class, receiverMode, files);
        Process sender = phone(SenderPhone.class, senderMode, files);
        passed(sender);
        passed(receiver);
    }

    @Test
    public void twoFilesMoveByteExact() throws Exception {
        transfer("qr", "screen");
    }

    @Test
    public void sharedFilesGoThroughThePairPicker() throws Exception {
        transfer("share", "screen");
    }

    @Test
    public void sharedTextArrivesAsAFile() throws Exception {
        transfer("text", "screen");
    }

    @Test
    public void beamPairsAndSends() throws Exception {
        transfer("beam", "beam");
    }

    @Test
    public void senderCancelLeavesReceiverWithWholeFilesOnly() throws Exception {
        transfer("cancel", "partial");
    }

    @Test
    public void receiverThatDropsTheLinkCancelsTheSend() throws Exception {
        transfer("dropped", "drop");
    }

    @Test
    public void plainWifiFallbackReconnectsAndTellsItsAddress() throws Exception {
        // The plain Wi-Fi fallback needs no receiver, so only the sender runs.
        passed(phone(SenderPhone.class, "wifi", files(false, false)));
    }

    @Test
    public void receiverCancelAbortsSender() throws Exception {
        transfer("aborted", "cancel");
    }
}
