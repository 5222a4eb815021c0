/*
 * Stand-in for the terminal's scanner SDK (android.device.ScanManager), which only the device
 * firmware provides. It does nothing: on this build scans reach the app as the scanner's broadcast
 * ("urovo.rcv.message" with the byte[] extra "barocode" and the int extra "length"), sent by a test
 * or by the start as the device would send it.
 */
package android.device;

public class ScanManager {

    public boolean openScanner() {
        return true;
    }

    public boolean closeScanner() {
        return true;
    }

    public boolean switchOutputMode(int mode) {
        return true;
    }
}
