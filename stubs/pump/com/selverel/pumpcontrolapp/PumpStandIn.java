// Stand-in for the pump, a Bluetooth device that is not rebuilt here: it answers the app's 24-byte frames from its own parameter table.
package com.selverel.pumpcontrolapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the socket that the app opens to the device with the given address. Reads answer the
 * stored value, writes store it, unknown ids answer "id not available". Table rows of
 * stubs/pump/table.txt: id sub length value. Id 7105 is the communication state.
 */
public class PumpStandIn extends Thread {
    public static final int FULL_ACCESS = 0x403, REGISTRATION_WAIT = 0x409, READ_ONLY = 0x401;
    private static final byte SD = 0x23, ED = 0x21, DIVIDER = 0x3A, TYPE = 0x44, WRITE = 0x03;

    /** key: id << 8 | sub; value: {length, value} */
    private final Map<Integer, int[]> table = new ConcurrentHashMap<>();
    private final InputStream requests;
    private final OutputStream replies;
    /** Replies still to garble, to act out a disturbed link. */
    public volatile int corruptReplies;

    public PumpStandIn(String address) throws IOException {
        BluetoothSocket socket = socket(address);
        requests = shadowOf(socket).getOutputStreamSink();
        replies = shadowOf(socket).getInputStreamFeeder();
        try (BufferedReader reader = new BufferedReader(new FileReader("stubs/pump/table.txt"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 4 && !f[0].startsWith("#")) {
                    put(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), (int) Long.parseLong(f[3]));
                }
            }
        }
        setDaemon(true);
    }

    /** The socket that the app opens to the device; Robolectric hands the same one to every caller. */
    public static BluetoothSocket socket(String address) throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    public void put(int id, int sub, int length, int value) {table.put(id << 8 | sub, new int[]{length, value});}
    public Integer get(int id, int sub) {
        int[] entry = table.get(id << 8 | sub);
        return entry == null ? null : entry[1];
    }

    @Override
    public void run() {
        byte[] frame = new byte[24];
        try {
            while (true) {
                // The app writes without flush, so a blocking read would wait for the pipe's 1 s poll.
                for (int n = 0; n < 24; ) {
                    if (requests.available() == 0) {
                        Thread.sleep(1);
                        continue;
                    }
                    n += requests.read(frame, n, 24 - n);
                }
                replies.write(answer(frame));
                replies.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the link
        }
    }

    private byte[] answer(byte[] q) {
        int id = (q[12] & 0xFF) << 8 | (q[13] & 0xFF);
        int sub = q[10] & 0xFF;
        int[] entry = table.get(id << 8 | sub);
        byte[] a = {SD, SD, SD, SD, SD, TYPE, 0, q[7], DIVIDER, q[9], q[10], DIVIDER, q[12], q[13], DIVIDER, 0, 0, DIVIDER, 0, 0, ED, ED, ED, ED};
        if (corruptReplies > 0) {
            corruptReplies--;
            a[20] = 0;
        } else if (entry == null) {
            a[6] = (byte) 0x80;
            a[18] = 0x10;
            a[19] = '0';
        } else {
            if (q[7] == WRITE) {
                entry[1] = (q[15] & 0xFF) << 24 | (q[16] & 0xFF) << 16 | (q[18] & 0xFF) << 8 | (q[19] & 0xFF);
            }
            a[6] = (byte) (entry[0] - 1);
            a[15] = (byte) (entry[1] >> 24);
            a[16] = (byte) (entry[1] >> 16);
            a[18] = (byte) (entry[1] >> 8);
            a[19] = (byte) entry[1];
        }
        return a;
    }
}
