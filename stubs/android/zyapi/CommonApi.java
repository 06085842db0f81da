/*
 * Stand-in for the terminal maker's device library, which this machine doesn't have: only the
 * members that ScanService calls. A serial port is a file read from its end onwards, so bytes
 * appended to it are what the scanner sends; the system property commonapi.com, when set, names
 * the file that is opened in place of the device. The GPIO pins are one set for the whole process.
 */
package android.zyapi;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CommonApi {

    private static final Map<Integer, RandomAccessFile> ports = new ConcurrentHashMap<>();
    private static final AtomicInteger lastFd = new AtomicInteger();
    private static final Map<Integer, Integer> directions = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> levels = new ConcurrentHashMap<>();

    /** Returns a positive descriptor, or -1 when the port can't be opened. */
    public int openCom(String dev, int baudrate, int databits, char parity, int stopbits) {
        try {
            RandomAccessFile port = new RandomAccessFile(System.getProperty("commonapi.com", dev), "r");
            port.seek(port.length());
            int fd = lastFd.incrementAndGet();
            ports.put(fd, port);
            return fd;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Closes the port; -1 when fd isn't open. */
    public int closeCom(int fd) {
        RandomAccessFile port = ports.remove(fd);
        if (port == null) {
            return -1;
        }
        try {
            port.close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Reads at most len bytes that have arrived and returns their count; 0 or less when none have. */
    public int readComEx(int fd, byte[] buf, int len, int sec, int usec) {
        RandomAccessFile port = ports.get(fd);
        if (port == null) {
            return -1;
        }
        try {
            return port.read(buf, 0, len);
        } catch (IOException e) {
            return -1;
        }
    }

    /** dir 1 makes the pin an output, 0 an input. */
    public int setGpioDir(int pin, int dir) {
        directions.put(pin, dir);
        return 0;
    }

    public int getGpioIn(int pin) {
        return levels.getOrDefault(pin, 0);
    }

    /** Drives an output pin; an input pin keeps its level and -1 is returned. */
    public int setGpioOut(int pin, int level) {
        if (directions.getOrDefault(pin, 0) != 1) {
            return -1;
        }
        levels.put(pin, level);
        return 0;
    }
}
