/*
 * Runs a firmware update over a serial link. main opens the port through serialDevIO, runs start
 * on a worker thread and prints stat1Block.largeMsg each time it changes. start sends a two-byte
 * handshake, loads lib/f100x50.bin into fileData and cuts it into 512-byte pages, written through
 * writeFlashPage from page 33 upward with page 32 last. Each flash step is a short ASCII command,
 * then myUSBFlush, then a waitFSR poll that reads a status word with sambaReadWord until bit 0 is
 * set. Once a serialDevIO read fails it closes the port, so later reads return false and waitFSR
 * sees 0 on every try until it gives up.
 */
package f100;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class samProg {
    /**
     * Last message printed by main; main prints largeMsg whenever it differs from this value and
     * then stores it here.
     */
    static String messageString = "a";
    /**
     * Outcome set by the updater thread: 0 while it runs, 1 when start returned true, 2 when it
     * returned false. main exits with 0 only for 1.
     */
    static int done = 0;

    static int EEFC0_FSR = 0x400E0A08;
    static int EEFC1_FSR = 0x400E0C08;

    int planes = 2;
    int dstAddr = 0x80000;
    /**
     * Whole image, filled by start; loop step k of start copies bytes k*512 to k*512+511 from it.
     */
    byte[] fileData;


    /**
     * Both this and stat1Block must be set before start or any flash method is called; main
     * assigns them before launching the updater thread.
     */
    public serialDevIO sdIO=null;
    public statusBlock stat1Block=null;

    /**
     * Formats the first len bytes as two lowercase hex digits, each followed by a colon, so {0x01,
     * 0xFF} with len 2 gives "01:ff:". len must not exceed bytes.length.
     */
    String byteArrayToHex(byte[] bytes, int len) {
        int i;
        StringBuilder sb = new StringBuilder();
        for (i=0;i<len;i++) {
            // The mask yields an int from 0 to 255, so a byte of -1 formats as ff.
            sb.append(String.format("%02x:", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Copies count bytes of src, starting at pos, into dst from index 0, and writes 0 for any
     * position past the end of src. With a 1300-byte src, pos 1024 and count 512, 276 bytes are
     * copied and the last 236 are zeroed. dst needs room for count bytes.
     */
    void bytesCopy(byte[] dst, byte[] src, int pos, int count){

        for (int i=0;i<count;i++ ){
            if (pos+i < src.length)
                dst[i] = src[pos+i];
            else
                dst[i] = 0;
        }

    }

    /**
     * Sends a 12-byte text command asking for a 4-byte read at address, then waits up to about 1 s
     * for the four reply bytes, which are taken as the word.
     */
    long sambaReadWord(int address) {
        byte[]      txBuf;
        byte[]      rxBuf;
        long        retWord;

        rxBuf = new byte[256];
        // The command is "w", eight uppercase hex digits and ",4#", 12 bytes in all, which matches
        // the write length; address 0x400A0008 gives "w400A0008,4#".
        txBuf = ("w"+String.format("%08X",address)+",4#").getBytes();
        sdIO.write(txBuf, 0,12);
        myUSBFlush();

        // If fewer than four bytes arrive, read closes the port, and any byte it did not fill
        // stays 0 from the new rxBuf.
        sdIO.read(rxBuf,0,4);
        // reply is a little-endian 32-bit word
        retWord=0;
        // Byte 3 is shifted in first, so it ends up most significant; reply bytes 01 00 00 00 give
        // 1. The 0xFF mask stops negative bytes from sign-extending, and the long holds values up
        // to 0xFFFFFFFF without going negative.
        retWord = (retWord << 8) + (rxBuf[3] & 0xFF);
        retWord = (retWord << 8) + (rxBuf[2] & 0xFF);
        retWord = (retWord << 8) + (rxBuf[1] & 0xFF);
        retWord = (retWord << 8) + (rxBuf[0] & 0xFF);

        return retWord;
    }


    /**
     * Requests 0x200 (512) bytes from address and reads them into page, waiting up to about 1 s.
     * The command string is exactly 19 bytes long.
     */
    void sambaReadPage(byte[]page, int address) {
        byte[] txBuf;
        // Address 0x80000 gives "R00080000,00000200#"; page must hold at least 512 bytes.
        txBuf = ("R" + String.format("%08X", address) + ",00000200#").getBytes();
        sdIO.write(txBuf, 0, 19);
        myUSBFlush();
        sdIO.read(page, 0, 512);
    }

    /**
     * Pushes buffered output to the port and pauses 2 ms before the next command; flush errors and
     * interruptions are ignored.
     */
    void myUSBFlush() {
        try {
            sdIO.flush();
            TimeUnit.MILLISECONDS.sleep(2);
        } catch (Exception e) {

        }
    }

    /**
     * Returns true as soon as bit 0 of the word read at 0x400A0008 is set, and false after 1000
     * reads without it, sleeping 100 microseconds between tries. Each try is a full sambaReadWord
     * exchange, so a slow reply stretches the total wait far beyond 1000 × 100 µs.
     */
    boolean waitFSR(){
        int i;
        long fsrWord;
        i=0;
        long FSRmask=1;
        // poll the flash status register until the ready bit is set
        while (true) {
            i++;
            // i reaches 1001 only when all 1000 tries failed, and the check after the loop relies
            // on that; success on the first try leaves i at 1.
            if (i>1000)
                break;
            fsrWord = sambaReadWord(0x400A0008);
            if ((fsrWord & FSRmask)==FSRmask)
                break;
            try {
                TimeUnit.MICROSECONDS.sleep(100);
            } catch (Exception e) {

            }
        }
        if (i>1000) {
            System.out.println("Flash not ready after 1000 tries!");
            return false;
        }
        return true;
    }

    /**
     * The update runs in a fixed order. It sends "N#", waits up to about 1 s for its reply "\n\r"
     * and discards it, loads the whole image file, then writes pages. On any failure it returns
     * false and leaves a message in stat1Block.
     */
    public boolean start() {
        File flashFile;
        DataInputStream fileDataStream;
        long fileSize;
        long sectors;
        int i;
        byte[] rxBuf;
        byte[] txBuf;
        byte[] page;
        int filePos;

        i = 0;
        txBuf = new byte[256];
        page = new byte[512];
        rxBuf = new byte[256];

        try {
            txBuf[0]=0x4E;
            txBuf[1]='#';
            sdIO.write(txBuf,0,2);
            myUSBFlush();
            // Waits for exactly two reply bytes. A shortfall means nothing answered, and the
            // update stops before any flash command is sent.
            if (!sdIO.read(rxBuf,0,2)) {
                stat1Block.largeMsg = "Error updating firmware!";
                return false;
            }
            // Anything else that arrived is read and dropped. When nothing is pending, i is 0 and
            // read returns true at once without polling.
            i = sdIO.available();
            sdIO.read(rxBuf,0,i);

            flashFile = new File("lib", "f100x50.bin");
            if (!flashFile.exists()){
                System.out.println("Error reading f100x50.bin");
                stat1Block.largeMsg = "Error reading f100x50.bin";
                return false;
            }
            // The array is sized from the file length cast to int. readFully fills it completely
            // or throws, and a throw lands in the catch below.
            fileData = new byte[(int) flashFile.length()];
            fileDataStream = new DataInputStream(new FileInputStream(flashFile));

            fileDataStream.readFully(fileData);
            fileDataStream.close();
            fileSize = flashFile.length();

            // Rounds up to whole 512-byte pages: 1300 bytes give (1300 + 511) / 512 = 3 sectors,
            // and bytesCopy zero-pads the last one.
            sectors = (fileSize + 512 - 1) / 512;

        } catch(IOException e) {

            System.out.println("Exception1");
            System.out.println(e.getLocalizedMessage());
            stat1Block.largeMsg = "Error updating firmware!";
            return false;
        }
        // the first page is written last, after all others succeeded
        filePos = 512;
        for (int k = 1; k < sectors; k++) {
            // Progress is k*100/sectors in long arithmetic, so 3 sectors show 33% and then 66%.
            stat1Block.largeMsg = "\nUpdating firmware, do not interrupt!: "+String.valueOf(k*100/sectors)+"%";

            bytesCopy(page,fileData,filePos,512);
            if (!writeFlashPage(k+32,page)){
                return false;
            }

            filePos = filePos+512;
        }
        stat1Block.largeMsg = "\nUpdating firmware: 99%";

        // Offset 0 goes to page 32. An empty file gives 0 sectors, skips the loop and still writes
        // an all-zero page here.
        bytesCopy(page,fileData,0,512);
        if (!writeFlashPage(32,page)) {
            return false;
        }
        if (!waitFSR()) {
            return false;
        }

        stat1Block.largeMsg = "\nNearly done! One last step.\n\nPlease turn off the generator, wait 4 seconds, turn it back on and the generator is ready to use. ";

        return true;
    }

    /**
     * Writes one 512-byte page in a fixed order: three command words to 0x400A0004, each followed
     * by a ready check, then four 128-byte S transfers, a ready check and a final command word.
     * Each word is a constant ORed with page << 8; page 33 gives 0x2100, so the first word is
     * 0xA5002103. The first false from waitFSR returns false, and the later steps are not sent.
     */
    public boolean writeFlashPage(int page, byte[] data) {
        String wPage;
        byte[] wTxBuf;
        String sPage;
        byte[] sTxBuf;
        int address;

        address = page << 8;

        // "W400A0004," plus eight hex digits and "#" is 19 bytes, which matches the write length.
        wPage = String.format("W400A0004,%08X#", 0xa5000003 | address);
        wTxBuf = wPage.getBytes();
        sdIO.write(wTxBuf, 0, 19);
        myUSBFlush();
        if (!waitFSR()) return false;

        wPage = String.format("W400A0004,%08X#", 0xa5000005 | address);
        wTxBuf = wPage.getBytes();
        sdIO.write(wTxBuf, 0, 19);
        myUSBFlush();
        if (!waitFSR()) return false;

        wPage = String.format("W400A0004,%08X#", 0xa5000002 | address);
        wTxBuf = wPage.getBytes();
        sdIO.write(wTxBuf, 0, 19);
        myUSBFlush();
        if (!waitFSR()) return false;

        // send the 512-byte page in four 128-byte chunks
        sPage = "S" + String.format("%08X", (page * 512)) + ",00000080#";
        sTxBuf = sPage.getBytes();
        sdIO.write(sTxBuf, 0, 19);
        myUSBFlush();
        sdIO.write(data, 0, 128);
        myUSBFlush();

        sPage = "S" + String.format("%08X", (page * 512)+128) + ",00000080#";
        sTxBuf = sPage.getBytes();
        sdIO.write(sTxBuf, 0, 19);
        myUSBFlush();
        sdIO.write(data, 128, 128);
        myUSBFlush();

        sPage = "S" + String.format("%08X", (page * 512)+256) + ",00000080#";
        sTxBuf = sPage.getBytes();
        sdIO.write(sTxBuf, 0, 19);
        myUSBFlush();
        sdIO.write(data, 256, 128);
        myUSBFlush();

        sPage = "S" + String.format("%08X", (page * 512)+384) + ",00000080#";
        sTxBuf = sPage.getBytes();
        sdIO.write(sTxBuf, 0, 19);
        myUSBFlush();
        sdIO.write(data, 384, 128);
        myUSBFlush();
        // A single ready check covers all four chunks.
        if (!waitFSR()){
            return false;
        }

        wPage = String.format("W400A0004,%08X#", 0xa5000001 | address);
        wTxBuf = wPage.getBytes();
        sdIO.write(wTxBuf, 0, 19);
        myUSBFlush();
        if (!waitFSR()){
            return false;
        }

        return true;
    }

    /**
     * Sends a sequence shaped like writeFlashPage, but no page number is ORed into the command
     * words, and the data goes to 33 * 512 = 0x4200. waitFSR results are not checked and nothing
     * is returned, so every step is sent in turn; the commands are echoed to standard output. data
     * must hold 512 bytes.
     */
    public void writeUserPage(byte[] data) {
        String wPage;
        byte[] wTxBuf;
        String sPage;
        byte[] sTxBuf;
        int page = 33;

        wPage = String.format("W400A0004,%08X#",0xa5000003);
        System.out.println(wPage);
        wTxBuf = wPage.getBytes();
        sdIO.write(wTxBuf, 0, 19);
        myUSBFlush();
        waitFSR();

        wPage = String.format("W400A0004,%08X#", 0xa500000e);
        wTxBuf = wPage.getBytes();
        sdIO.write(wTxBuf, 0, 19);
        myUSBFlush();
        waitFSR();

        sPage = "S" + String.format("%08X", (page * 512)) + ",00000080#";
        sTxBuf = sPage.getBytes();
        System.out.println(sPage);
        sdIO.write(sTxBuf, 0, 19);
        myUSBFlush();
        sdIO.write(data, 0, 128);
        myUSBFlush();

        sPage = "S" + String.format("%08X", (page * 512) + 128) + ",00000080#";
        sTxBuf = sPage.getBytes();
        System.out.println(sPage);
        sdIO.write(sTxBuf, 0, 19);
        myUSBFlush();
        sdIO.write(data, 128, 128);
        myUSBFlush();

        sPage = "S" + String.format("%08X", (page * 512) + 256) + ",00000080#";
        sTxBuf = sPage.getBytes();
        System.out.println(sPage);
        sdIO.write(sTxBuf, 0, 19);
        myUSBFlush();
        sdIO.write(data, 256, 128);
        myUSBFlush();

        sPage = "S" + String.format("%08X", (page * 512) + 384) + ",00000080#";
        sTxBuf = sPage.getBytes();
        System.out.println(sPage);
        sdIO.write(sTxBuf, 0, 19);
        myUSBFlush();
        sdIO.write(data, 384, 128);
        myUSBFlush();
        waitFSR();

        wPage = String.format("W400A0004,%08X#", 0xa500000d);
        wTxBuf = wPage.getBytes();
        sdIO.write(wTxBuf, 0, 19);
        myUSBFlush();
        waitFSR();
    }

    /**
     * Updates the firmware through the port named by the optional first argument (a name, a path
     * or an ARF101... serial number), printing largeMsg whenever it changes. Exits 1 on failure.
     */
    public static void main(String[] args) throws InterruptedException {
        samProg prog = new samProg();
        prog.sdIO = new serialDevIO();
        prog.stat1Block = new statusBlock();
        // A given argument replaces automatic port selection; serialDevIO.openPort resolves a
        // value starting with ARF101 to a port name.
        if (args.length > 0)
            prog.sdIO.serPort = args[0];
        if (!prog.sdIO.openPort()) {
            System.out.println("Could not open port");
            System.exit(1);
        }

        // start runs on its own thread so that this thread can check largeMsg every 10 ms while
        // the update blocks on serial I/O.
        Thread updater = new Thread(() -> done = prog.start() ? 1 : 2);
        updater.start();
        boolean running = true;
        while (running) {
            // isAlive is sampled before the message check, so after the thread ends one more pass
            // still prints its final message. Seeing the thread dead also makes its write to done
            // visible here.
            running = updater.isAlive();
            if (!messageString.equals(prog.stat1Block.largeMsg)) {
                messageString = prog.stat1Block.largeMsg;
                System.out.println(messageString);
            }
            updater.join(10);
        }
        prog.sdIO.closeF100(0);
        System.exit(done == 1 ? 0 : 1);
    }
}
