/*
 * JUnit tests that start a Python device script as a child process, take the port name it prints
 * as its first output line, and drive samProg and serialDevIO against it over that port. Each test
 * calls join once, which stores the process in a shared field so endDevice can stop it afterwards
 * and delete any firmware image the test wrote under lib. The script arguments passed through join
 * select how the device behaves in each test.
 */
package f100;

import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.*;

/**
 * Runs in target/ against the device stand-in, joined as samProg.main joins the program.
 */
public class samProgTest {
    /**
     * Set by join and read by endDevice, so it holds the process of the current test only.
     */
    Process device;

    samProg join(String... deviceArgs) throws Exception {
        // The command is python3, the script path, then the device arguments; join("--serial",
        // "ARF101TEST") builds four elements.
        String[] command = new String[deviceArgs.length + 2];
        command[0] = "python3";
        command[1] = "../stubs/sambaDevice.py";
        System.arraycopy(deviceArgs, 0, command, 2, deviceArgs.length);
        // Standard error goes straight to the test output, while standard output stays a pipe so
        // the port name can be read from it.
        device = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        samProg prog = new samProg();
        prog.sdIO = new serialDevIO();
        prog.stat1Block = new statusBlock();
        // readLine blocks until the device has printed its port name.
        prog.sdIO.serPort = new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
        assertTrue(prog.sdIO.openPort());
        return prog;
    }

    @After
    public void endDevice() throws Exception {
        // Waiting for exit after destroy makes sure the process has ended before the next test
        // starts its own device.
        device.destroy();
        device.waitFor();
        new File("lib", "f100x50.bin").delete();
    }

    boolean answers(serialDevIO sdIO) {
        byte[] reply = new byte[2];
        // Sends "N#" and expects the two bytes "\n\r" back; the read is skipped if the write
        // fails.
        return sdIO.write("N#".getBytes(), 0, 2) && sdIO.read(reply, 2) && Arrays.equals("\n\r".getBytes(), reply);
    }

    @Test
    public void updateWritesImageFromPage32() throws Exception {
        samProg prog = join("--split");
        // 3000 bytes span six pages, and copyOfRange pads the last expected page with 72 zero
        // bytes past 3072 minus 3000.
        byte[] image = new byte[3000];
        new Random(1).nextBytes(image);
        new File("lib").mkdirs();
        Files.write(new File("lib", "f100x50.bin").toPath(), image);

        assertTrue(prog.start());
        byte[] page = new byte[512];
        for (int k = 0; k < 6; k++) {
            // Page k of the image is read from flash page 32 + k, so k = 0 reads address 16384.
            prog.sambaReadPage(page, (32 + k) * 512);
            assertArrayEquals(Arrays.copyOfRange(image, k * 512, k * 512 + 512), page);
        }
        assertTrue(prog.stat1Block.largeMsg.startsWith("\nNearly done!"));
    }

    @Test
    public void updateFailsWithoutImageOrReadyFlash() throws Exception {
        samProg prog = join("--busy");
        assertFalse(prog.start());
        assertEquals("Error reading f100x50.bin", prog.stat1Block.largeMsg);
        assertFalse(prog.writeFlashPage(33, new byte[512]));
    }

    @Test
    public void updateFailsWhenPage32IsNotWritten() throws Exception {
        samProg joined = join();
        samProg prog = new samProg() {
            int checks = 0;

            boolean waitFSR() {
                // page 33 takes five ready checks; the first one of page 32 times out
                checks++;
                // On the sixth check the device is not polled at all, because the short-circuit
                // skips the super call.
                return checks != 6 && super.waitFSR();
            }
        };
        // The subclass reuses the port opened by join and its status block.
        prog.sdIO = joined.sdIO;
        prog.stat1Block = joined.stat1Block;
        new File("lib").mkdirs();
        // 1024 zero bytes make exactly two pages.
        Files.write(new File("lib", "f100x50.bin").toPath(), new byte[1024]);
        assertFalse(prog.start());
    }

    /**
     * The test fails after 10000 ms if any call blocks waiting on a device that never replies.
     */
    @Test(timeout = 10000)
    public void silentDeviceFailsInsteadOfHanging() throws Exception {
        samProg prog = join("--silent");
        assertFalse(prog.start());
        assertEquals("Error updating firmware!", prog.stat1Block.largeMsg);
        assertTrue(prog.sdIO.openPort());
        // The port is reopened after the failed start, and a read with no reply yields 0.
        assertEquals(0, prog.sambaReadWord(0x400A0008));
        assertTrue(prog.sdIO.openPort());
        prog.sambaReadPage(new byte[512], 0);
    }

    @Test
    public void userPageWritesAtPage33() throws Exception {
        samProg prog = join();
        byte[] data = new byte[512];
        new Random(2).nextBytes(data);
        prog.writeUserPage(data);
        byte[] page = new byte[512];
        prog.sambaReadPage(page, 33 * 512);
        assertArrayEquals(data, page);
    }

    @Test
    public void readWordIsLittleEndian() throws Exception {
        samProg prog = join("--split");
        prog.sdIO.write("S00001000,00000004#".getBytes(), 0, 19);
        prog.sdIO.write(new byte[] {1, 2, 3, 4}, 0, 4);
        // The bytes 1, 2, 3, 4 written at 0x1000 come back as 0x04030201, so the first byte is the
        // least significant.
        assertEquals(0x04030201L, prog.sambaReadWord(0x1000));
    }

    @Test
    public void openPortBySerialNumber() throws Exception {
        serialDevIO sdIO = join("--serial", "ARF101TEST").sdIO;
        new File("lib").mkdirs();
        // openPort looks up the serial number through the copied helper under lib, and ARF101NONE
        // matches no port.
        Files.copy(new File("../stubs/listComPorts.exe").toPath(), new File("lib", "listComPorts.exe").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        new File("lib", "listComPorts.exe").setExecutable(true);

        sdIO.serPort = "ARF101TEST";
        assertTrue(sdIO.openPort());
        assertTrue(answers(sdIO));
        sdIO.serPort = "ARF101NONE";
        assertFalse(sdIO.openPort());
    }

    @Test
    public void reopenAndClose() throws Exception {
        serialDevIO sdIO = join().sdIO;
        assertTrue(sdIO.closeRemember());
        assertFalse(answers(sdIO));
        serialDevIO other = new serialDevIO();
        other.serPort = sdIO.curPort;
        assertTrue(other.openPort());
        // The reopen fails while other holds the port and succeeds once other has closed it.
        assertFalse(sdIO.openRemember());
        other.closeF100(0);
        assertTrue(sdIO.openRemember());
        assertTrue(answers(sdIO));
        assertTrue(sdIO.closeF100(0));
        assertNull(sdIO.curPort);
    }

    @Test
    public void readFailures() throws Exception {
        serialDevIO sdIO = join().sdIO;
        byte[] buffer = new byte[16];
        // Requests 0x10, that is 16 bytes, from address 0.
        sdIO.write("R00000000,00000010#".getBytes(), 0, 19);
        while (sdIO.available() < 16) {
            Thread.sleep(10);
        }
        assertFalse(sdIO.read(buffer, 0, 4, 10));
        assertTrue(sdIO.open);
        // Reading 4 bytes into offset 12 leaves 12 of the 16 bytes waiting.
        assertTrue(sdIO.read(buffer, 12, 4));
        assertEquals(12, sdIO.available());

        sdIO.inFlush();
        sdIO.write("N#".getBytes(), 0, 2);
        // After the flush only the two-byte reply to "N#" arrives, so asking for 4 fails and the
        // port is closed.
        assertFalse(sdIO.read(buffer, 4));
        assertFalse(sdIO.open);
    }
}
