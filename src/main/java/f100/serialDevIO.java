/*
 * Wraps one serial port from the jSerialComm library. openPort picks a port name, opens it at
 * 115200 baud with 8 data bits, drains stale input and sends a short wakeup sequence. The name
 * comes from serPort or from winGuessPort's scan of the port list, and a value starting with
 * ARF101 is looked up through an external lister in lib. Reads poll available() every 10 ms until
 * the requested count arrives or a try limit passes. A shortfall or I/O error calls closeF100,
 * after which read and write return false until the port is opened again.
 */
package f100;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class serialDevIO {

    /**
     * Set by openPort and reused by openRemember; closeF100 sets it to null.
     */
    public SerialPort serialPort;
    private SerialPort fazePort;
    SerialPort[] fazePorts;

    private OutputStream outputStream;
    private InputStream inputStream;
    public Thread caller;
    /**
     * True only between a successful open and the next close. read and write refuse to work while
     * it is false.
     */
    public boolean open = false;
    /**
     * The guess methods set it to false when no port is listed, and openPort then gives up. read
     * and the three-argument write touch the streams only while it is true.
     */
    public boolean sPort = true;
    /**
     * Requested port, as a system name, path or ARF101 serial number; null makes openPort guess.
     */
    public String serPort = null;
    /**
     * Port actually used by openPort; a requested name overrides it, and closeF100 clears it.
     */
    public String curPort = null;
    /**
     * The three lists stay index-aligned: entry i of each describes the same port. The guess
     * methods rely on this when they take comPorts.get(i) for a match found in comDesc.
     */
    List<String> comDesc;
    List<String> comSerials;
    List<String> comPorts;

    private int baudRate = 115200;
    public String sambaPort = null;

    /**
     * Two-byte scratch buffer used to drain input one byte at a time.
     */
    private byte[] buf;

    public serialDevIO() {
        serialPort = null;
        comDesc = new ArrayList<>();
        comPorts = new ArrayList<>();
        comSerials = new ArrayList<>();
        buf = new byte[2];
    }

    /**
     * Sends five fixed bytes through the packet-splitting write. With fewer than 63 bytes, they go
     * out as one remainder write, which also echoes each byte to standard error.
     */
    public void sendUSBWakeup() {
        System.err.println("usb wakeup");
        byte[] wakeSeq = new byte[5];
        wakeSeq[0] = 0;
        wakeSeq[1] = 21;
        wakeSeq[2] = 22;
        wakeSeq[3] = 23;
        wakeSeq[4] = 24;

        write(wakeSeq, 5);
    }

    /**
     * Closes any open connection, resolves curPort, opens and configures the port and drains its
     * input, then returns open. It returns false when no port is listed, when an ARF101 serial
     * number matches nothing, or when any open or setup step fails or throws.
     */
    public boolean openPort() {
        int j;
        byte[] buffer = new byte[256];

        System.err.print("openPort with:");
        System.err.println(serPort);

        if (open==true) {
            closeF100(0);
        }


        sPort = true;
        open = false;


        // With no requested name, winGuessPort fills the port lists and sets curPort to the first
        // port whose description contains either of its two strings, or else to the first port. An
        // empty list sets sPort to false, so the next check skips opening.
        if (!open && serPort == null) {
                winGuessPort();
        }

        if (serPort != null) {
            curPort=serPort;
        }
        System.err.println("serPort is:"+serPort);
        System.err.println("curPort is:"+curPort);

        if (open || !sPort || curPort == null) {

        } else {
            // serial2port returns null when no listed device carries this serial number, and the
            // null check below then leaves the port closed.
            if (curPort.startsWith("ARF101")){
                curPort = serial2port(curPort);
            }
            System.err.println("curPort now is:"+curPort);
            if (curPort != null) {
                System.err.println("curport it is");
                try {
                    serialPort = SerialPort.getCommPort(curPort);
                    if (!serialPort.openPort())
                        return false;
                    // Semi-blocking reads wait up to 500 ms for at least one byte. The read
                    // methods here only ask for counts that available() has already reported.
                    serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 500, 0);
                    serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);

                } catch (Exception e) {
                    System.err.println("exception11");
                    System.err.println(e.toString());

                    System.err.println(e.getMessage());
                    System.err.println(e.getLocalizedMessage());
                    return false;
                }
                System.err.println(baudRate);
                try {
                    // By the library's constants, 1 selects one stop bit and 0 selects no parity.
                    serialPort.setComPortParameters(baudRate, 8, 1, 0);


                } catch(Exception e){
                    System.err.println("Error setting port parameters");
                    System.err.println(e.getMessage());
                    return false;
                }


                try {
                    // Input left from before the open is cleared, first by the library and then by
                    // reading whatever is still available, so the first reply read belongs to the
                    // first command sent.
                    serialPort.flushIOBuffers();
                    outputStream = serialPort.getOutputStream();
                    outputStream.flush();
                    inputStream = serialPort.getInputStream();
                    // drain any bytes already waiting in the receive buffer
                    j = inputStream.available();
                    while (j > 0) {
                        inputStream.read(buf, 0, 1);
                        j = inputStream.available();
                    }
                } catch (IOException e) {
                    System.err.println("exception10");
                    System.err.println(e.getMessage());
                    return false;
                }

                open = true;
            }
        }


        // The wakeup bytes go out only after a successful open.
        if (open) {
            this.sendUSBWakeup();
        }

        return open;
    }

    /**
     * Reopens the same SerialPort object after closeRemember, which keeps serialPort and curPort;
     * after closeF100 both are null and this returns false. With sPort false it reports success
     * without opening anything. Unlike openPort, it neither sets the port parameters nor drains
     * input.
     */
    public boolean openRemember(){
        System.err.println("openRemember");
        if (sPort == false) {
            return true;
        }
        if (curPort==null)
            return false;
        if (serialPort==null)
            return false;
        if (open==true) {
            closeRemember();
        }
        open = false;
        try {
            if (!serialPort.openPort())
                return false;
        } catch (Exception e) {
            System.err.println("exception11");

            System.err.println(e.toString());

            System.err.println(e.getMessage());
            System.err.println(e.getLocalizedMessage());
            return false;
        }

        try {
            outputStream = serialPort.getOutputStream();
            outputStream.flush();
            inputStream = serialPort.getInputStream();
        } catch (IOException e) {
            System.err.println("exception10");
            return false;
        }


        open = true;
        return true;
    }

    /**
     * Closes the streams and the port but keeps serialPort and curPort for openRemember. open is
     * cleared before closing, so a close that throws still leaves the object marked closed.
     */
    public boolean closeRemember(){
        System.err.println("close remember");
        if (open==false) {
            return true;
        }

        if (sPort == false) {
            return true;
        }

        open=false;
        try {
            if (sPort) {
                outputStream.close();
                inputStream.close();
                serialPort.closePort();
            }
        } catch (Exception e1) {
            System.err.println(e1.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Full close used by every I/O error path. Besides closing the streams and the port, it clears
     * serialPort and curPort and resets sPort to true, so the next openPort starts from serPort or
     * a fresh guess. It returns true at once when already closed. If closing throws, open is
     * already false but serialPort and curPort keep their values.
     */
    public boolean closeF100(int l) {
        System.err.println("closeF100");
        if (open==false) {
            System.err.println("Already closed");
            return true;
        }

        open=false;
        try {
                outputStream.close();
                inputStream.close();
                serialPort.closePort();
                serialPort=null;


        } catch (Exception e) {
            System.err.println(e.getMessage());
            sPort = true;
            return false;
        }

        sPort = true;
        curPort = null;
        return true;
    }

    /**
     * Discards pending input one byte at a time and logs a line per byte; an error is logged and
     * ends the drain.
     */
    public void readFlush() {
        System.err.println("Read flush");
        try {
            while(inputStream.available()>0) {
                System.err.println("reading unexepected byte");
                inputStream.read();
            }
        }catch (Exception e){
            System.err.println(e.getMessage());
        }
    }

    /**
     * Fills buffer from index 0 by polling available() up to 200 times 10 ms apart, about 2 s, and
     * reads at most the bytes still needed on each poll; asking for 6 when 10 are waiting reads 6.
     * On timeout or exception it closes the port and returns false. Each call sleeps at least 10
     * ms even when data is already waiting, and a request for 0 bytes returns true without
     * polling.
     */
    public boolean read(byte[] buffer, int bytesToRead){
        int bytesRead;
        int bytesReadMax;
        int bRead;
        int j;
        int bytesAvailable;

        j = 0;
        bytesRead = 0;
        bytesReadMax = bytesToRead;

        if (!this.open) {
            System.out.println("Port not opened");
            return false;
        }

        if (this.sPort) {
            while (bytesReadMax > 0) {
                try {
                    if (j>=200) {
                        break;
                    }

                    bytesAvailable = inputStream.available();
                    if (bytesAvailable > 0) {
                        bRead = bytesAvailable;
                        if (bRead > bytesReadMax) {
                            bRead = bytesReadMax;
                        }
                        bytesRead = bytesRead + inputStream.read(buffer, bytesRead, bRead);
                    }
                    // Recomputing the remainder from the running total ends the loop once
                    // bytesRead reaches bytesToRead.
                    bytesReadMax = bytesToRead - bytesRead;
                    Thread.sleep(10);
                    j++;
                } catch (Exception err) {
                    System.err.println("Error: Exception:" + err.getMessage());
                    this.closeF100(1);
                    return false;
                }
            }
        }
        if (bytesRead < bytesToRead) {
            System.err.println("USB: Could not read all bytes, asked:"+ String.valueOf(bytesToRead) +"Got :" + String.valueOf(bytesRead));

            this.closeF100(1);
            return false;
        } else {
            return true;
        }

    }

    /**
     * Allows about 1 s in 100 tries and, like the two-argument version, never reads more than is
     * still needed.
     */
    public boolean read(byte[] buffer, int bufPos, int bytesToRead){
        int bytesRead;
        int bytesReadMax;
        int bRead;
        int j;
        int bytesAvailable;

        j = 0;
        bytesRead = 0;
        bytesReadMax = bytesToRead;

        if (!this.open) {
            return false;
        }

        if (this.sPort) {
            while (bytesReadMax > 0) {
                try {
                    if (j>=100) {
                        break;
                    }

                    bytesAvailable = inputStream.available();
                    if (bytesAvailable > 0) {
                        bRead = bytesAvailable;
                        if (bRead > bytesReadMax) {
                            bRead = bytesReadMax;
                        }
                        // Data lands at bufPos + bytesRead, so buffer needs bufPos + bytesToRead
                        // slots. A shortfall after 100 tries closes the port, as in the other
                        // reads.
                        bytesRead = bytesRead + inputStream.read(buffer, bufPos+bytesRead, bRead);
                    }
                    bytesReadMax = bytesToRead - bytesRead;
                    Thread.sleep(10);
                    j++;
                } catch (Exception err) {
                    System.err.println("Error: Exception:" + err.getMessage());
                    this.closeF100(1);
                    return false;
                }
            }
        }
        if (bytesRead < bytesToRead) {
            System.err.println("USB: Could not read all bytes, asked:"+ String.valueOf(bytesToRead) +"Got :" + String.valueOf(bytesRead));

            this.closeF100(1);
            return false;
        } else {
            return true;
        }

    }

    /**
     * Works like the three-argument read with maxTries polls 10 ms apart. If more bytes are
     * waiting than are still needed, it returns false at once, leaves them unread and keeps the
     * port open; asking for 4 when 6 are waiting fails this way. The remainder is recomputed only
     * after a read, and a timeout or exception closes the port.
     */
    public boolean read(byte[] buffer, int bufPos, int bytesToRead, int maxTries){
        int bytesRead;
        int bytesReadMax;
        int bRead;
        int j;
        int bytesAvailable;

        j = 0;
        bytesRead = 0;
        bytesReadMax = bytesToRead;

        if (!this.open) {
            return false;
        }

        if (this.sPort) {
            while (bytesReadMax > 0) {
                try {
                    if (j>=maxTries) {
                        break;
                    }

                    bytesAvailable = inputStream.available();
                    if (bytesAvailable > 0) {
                        bRead = bytesAvailable;
                        if (bRead > bytesReadMax) {
                            System.err.println("Avail bytes too large: "+String.valueOf(bRead));
                            return false;
                        }

                        bytesRead = bytesRead + inputStream.read(buffer,bufPos+bytesRead, bRead);
                        bytesReadMax = bytesToRead - bytesRead;
                    }

                    Thread.sleep(10);
                    j++;
                } catch (Exception err) {
                    System.err.println("Error: Exception:" + err.getMessage());
                    this.closeF100(1);
                    return false;
                }
            }
        }
        if (bytesRead < bytesToRead) {
            System.err.println("USB: Could not read all bytes, asked:"+ String.valueOf(bytesToRead) +"Got :" + String.valueOf(bytesRead));

            this.closeF100(1);
            return false;
        } else {
            return true;
        }

    }

    /**
     * Flushes and then pauses 2 ms; the two-argument write uses it between packets. Errors and
     * interruptions are ignored.
     */
    void hardFlush() {
        try {
            outputStream.flush();
            TimeUnit.MILLISECONDS.sleep(2);
        } catch (Exception e) {

        }
    }

    /**
     * Sends bytesToWrite bytes from index 0 in 63-byte pieces, flushing and pausing after each,
     * then sends the remainder; 130 bytes go as 63, 63 and 4. When there is a remainder, all
     * bytesToWrite bytes are also printed to standard error one per line, so an exact multiple of
     * 63 prints nothing. With sPort false nothing is sent and it still returns true; an exception
     * closes the port and returns false.
     */
    public boolean write(byte[] buffer, int bytesToWrite) {
        int err = 0;
        int bytesSent = 0;
        int curPacketSize = 63;
        int expectedPackets;
        if (!this.open) {
            System.err.println("write: not opened");
            return false;
        } else {
            try {
                if (this.sPort) {
                    // send in 63-byte packets, then the remainder
                    expectedPackets = bytesToWrite / curPacketSize;

                    while(expectedPackets > 0) {
                        outputStream.write(buffer, bytesSent, curPacketSize);
                        hardFlush();
                        bytesSent += curPacketSize;
                        --expectedPackets;
                    }

                    if (bytesSent < bytesToWrite) {
                        outputStream.write(buffer, bytesSent, bytesToWrite - bytesSent);

                        hardFlush();
                        for(int i = 0; i < bytesToWrite; ++i) {
                            System.err.println(buffer[i]);
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("Error writing to USB: "+e.getMessage());
                this.closeF100(1);
                return false;
            }

            if (err==0) {
                return true;
            } else {
                this.closeF100(1);
                System.err.println("Error writing to USB");
                return false;
            }
        }

    }

    /**
     * Sends the range in one write and one flush, with no packet splitting or pause; sPort false
     * returns false here. On an exception it logs the buffer length and the range, closes the port
     * and returns false.
     */
    public boolean write(byte[] buffer, int startPos, int bytesToWrite) {
        int err = 0;

        if (!this.open) {
            System.err.println("write: not opened");
            return false;
        } else {
            try {
                if (!this.sPort)
                    return false;


                outputStream.write(buffer, startPos, bytesToWrite);
                outputStream.flush();

            } catch (Exception e) {
                System.err.println("buffer length: "+String.valueOf(buffer.length));
                System.err.println("writing "+String.valueOf(bytesToWrite)+" bytes, starting at "+String.valueOf(startPos));
                System.err.println("Error writing to port: "+e.getMessage());
                this.closeF100(1);
                return false;
            }

            if (err==0)
                return true;
            else{
                this.closeF100(1);
                return false;
            }
        }
    }

    /**
     * Returns the bytes waiting in the input stream, or 0 when there is no stream or available()
     * throws. Callers cannot tell those cases from an empty buffer.
     */
    public int available(){
        if (inputStream == null){
            return 0;
        }

        try{
            return inputStream.available();
        }catch (Exception e){

        }
        return 0;
    }

    /**
     * Flushes the output if a stream exists. Errors are ignored and there is no pause, so
     * samProg.myUSBFlush adds its own 2 ms.
     */
    public void flush(){
            if (outputStream == null){
                return;
            }

            try {
                outputStream.flush();
            }catch(Exception e){

            }

    }

    /**
     * Drains pending input through buf without logging. It does nothing unless the port is open
     * and a stream exists, and it stops at the first I/O error.
     */
    public void inFlush(){
        if (open==false){
            return;
        }

        if (inputStream == null) {
            return;
        }

        int j;
        try {
            j = inputStream.available();
            while (j > 0) {
                inputStream.read(buf, 0, 1);
                j = inputStream.available();
            }
        } catch(IOException e){
            System.err.println("exception10");
            return;
        }
    }

    /**
     * Rescans with listPorts and picks the first port whose description contains cu. or tty., or
     * else the first port. With no ports it sets sPort to false and returns false.
     */
    public boolean macGuessPort(){
        listPorts();

        if (!comDesc.isEmpty()){
            for (int i=0; i<comDesc.size();i++){
                String portDesc = comDesc.get(i);
                // Each comDesc entry starts with the system port name, so these checks match the
                // name as well as the descriptions.
                if (portDesc.contains("cu.")||portDesc.contains("tty.")) {
                    curPort = comPorts.get(i);
                    sPort=true;
                    return true;
                }
            }
            curPort = comPorts.get(0);
            sPort=true;
            return true;
        }
        sPort = false;
        return false;
    }

    /**
     * Appends to the lists without clearing them, so each call adds its entries again. Names
     * containing Bluetoo or Wireless are skipped, and only names starting with ttyUSB or ttyACM
     * are kept. Every port is printed to standard output before filtering, and the result is
     * always true.
     */
    public boolean linuxListPorts(){
        int i;
        fazePorts = SerialPort.getCommPorts();
        for(i=0;i<fazePorts.length;i++){

            System.out.println("   [" + i + "] " + fazePorts[i].getSystemPortName() + " (" + fazePorts[i].getSystemPortPath() + "): " + fazePorts[i].getDescriptivePortName() + " - " + fazePorts[i].getPortDescription() + " @ " + fazePorts[i].getPortLocation());
            if (fazePorts[i].getSystemPortName().contains("Bluetoo"))
                continue;
            if (fazePorts[i].getSystemPortName().contains("Wireless"))
                continue;
            if (fazePorts[i].getSystemPortName().startsWith("ttyUSB") || fazePorts[i].getSystemPortName().startsWith("ttyACM")) {
                comSerials.add(fazePorts[i].getSystemPortName());
                comPorts.add(fazePorts[i].getSystemPortName());
                comDesc.add(fazePorts[i].getSystemPortName() + "   [ " + fazePorts[i].getDescriptivePortName() + " - " + fazePorts[i].getPortDescription() + " ] ");
            }
        }
        return true;
    }

    /**
     * Same as linuxListPorts, but keeps every port that passes the two name checks; it also
     * appends without clearing and always returns true.
     */
    public boolean macListPorts(){
        int i;
        fazePorts = SerialPort.getCommPorts();
        for(i=0;i<fazePorts.length;i++){

            System.out.println("   [" + i + "] " + fazePorts[i].getSystemPortName() + " (" + fazePorts[i].getSystemPortPath() + "): " + fazePorts[i].getDescriptivePortName() + " - " + fazePorts[i].getPortDescription() + " @ " + fazePorts[i].getPortLocation());
            if (fazePorts[i].getSystemPortName().contains("Bluetoo"))
                continue;
            if (fazePorts[i].getSystemPortName().contains("Wireless"))
                continue;
            comSerials.add(fazePorts[i].getSystemPortName());
            comPorts.add(fazePorts[i].getSystemPortName());
            comDesc.add(fazePorts[i].getSystemPortName() + "   [ " + fazePorts[i].getDescriptivePortName() + " - " + fazePorts[i].getPortDescription() + " ] ");

        }
        return true;
    }

    /**
     * Returns true with curPort set whenever at least one port is listed, because the fallback
     * takes comPorts.get(0); only an empty list returns false.
     */
    public boolean winGuessPort(){

        listPorts();

        if (!comDesc.isEmpty()){
            for (int i=0; i<comDesc.size();i++){
                String portDesc = comDesc.get(i);
                if (portDesc.contains("F101") || portDesc.contains("CH340")) {
                    curPort = comPorts.get(i);
                    sPort = true;
                    return true;
                }
            }
            curPort = comPorts.get(0);
            sPort = true;
            return true;
        }
        sPort = false;
        return false;
    }

    /**
     * Same fallback rule as winGuessPort, with ttyUSB or ttyACM as the preferred match.
     */
    public boolean linuxGuessPort(){

        listPorts();

        if (!comDesc.isEmpty()){
            for (int i=0; i<comDesc.size();i++){
                String portDesc = comDesc.get(i);
                if (portDesc.contains("ttyUSB") || portDesc.contains("ttyACM")) {
                    curPort = comPorts.get(i);
                    sPort=true;
                    return true;
                }
            }
            curPort = comPorts.get(0);
            sPort=true;
            return true;
        }
        sPort = false;
        return false;
    }

    /**
     * Clears the three lists and refills them with every port the library reports, in its order,
     * printing each to standard output; always returns 0.
     */
    public int listPorts(){
        int i;
        comPorts.clear();
        comSerials.clear();
        comDesc.clear();
        fazePorts = SerialPort.getCommPorts();
        for(i=0;i<fazePorts.length;i++) {
            System.out.println("   [" + i + "] " + fazePorts[i].getSystemPortName() + " (" + fazePorts[i].getSystemPortPath() + "): " + fazePorts[i].getDescriptivePortName() + " - " + fazePorts[i].getPortDescription() + " @ " + fazePorts[i].getPortLocation());

            comSerials.add(fazePorts[i].getSystemPortName());
            comPorts.add(fazePorts[i].getSystemPortName());
            comDesc.add(fazePorts[i].getSystemPortName() + "   [ " + fazePorts[i].getDescriptivePortName() + " - " + fazePorts[i].getPortDescription() + " ] ");
        }
        return 0;
    }

    /**
     * Runs lib/listComPorts.exe and scans its output for a line that contains the marker string
     * and whose text after the marker equals sn. Returns the port name from that line, or null
     * when no line matches or when running or reading fails.
     */
    public String serial2port(String sn){
        String portName=null;

        // look up the COM port whose USB serial number matches sn
        try {
            Process pr = Runtime.getRuntime().exec(new File("lib", "listComPorts.exe").getPath());
            // This local reader named buf hides the byte array field of the same name.
            BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            String line;
            String subline;
            while ((line = buf.readLine()) != null) {

                if (line.contains("VID_03EB&PID_2404")){
                    // The marker is 17 characters long, so +18 skips it plus one following
                    // character. The rest of the line must then equal sn exactly.
                    subline = line.substring(line.lastIndexOf("VID_03EB&PID_2404")+18);
                    if (subline.contentEquals(sn)) {
                        // The port name is everything before the character that precedes the first
                        // '-': a line starting "COM7 - " gives indexOf 5 and substring(0, 4),
                        // which is "COM7". A line without '-' makes substring throw, and the catch
                        // turns that into null.
                        portName = line.substring(0, line.indexOf('-')-1);
                        break;
                    }
                }
            }
            buf.close();
        }catch (Exception e1){
            System.err.println(e1.getMessage());
            return null;
        }

        return portName;
    }
}
