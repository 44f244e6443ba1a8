/*
 * Holds one Bluetooth RFCOMM link to a device and exchanges fixed 24-byte frames over it,
 * reporting connection events and traffic to a Handler as MESSAGE_* codes. connect() starts a
 * ConnectThread that opens the socket, retries once with a socket made by reflection, and posts
 * MESSAGE_CONNECTED; the caller then calls connected(), which starts a ConnectedThread that reads
 * incoming bytes and posts each chunk as MESSAGE_READ. readData and writeData build frames in
 * sendData, and write() sends them through the ConnectedThread and records the counter, index and
 * payload of the last frame sent. The socket and handler are fields shared by both threads, and
 * stop() cancels both threads and drops the handler.
 */
package com.selverel.pumpcontrolapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import de.lantatia.ic_sds.DataTypeOperations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothService {

    //messages to the handler
    public static final int MESSAGE_CONNECTED = 1;
    public static final int MESSAGE_CONNECTION_FAILED = 2;
    public static final int MESSAGE_CONNECTION_LOST = 3;
    public static final int MESSAGE_READ = 4;
    public static final int MESSAGE_WRITTEN = 5;

    // Intent names
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final byte SD = 0x23;
    static final byte ED = 0x21;
    static final byte DIVIDER = 0x3A;
    static final byte TYPE = 0x44;

    //operators
    private static final byte READ = 0x02;
    private static final byte WRITE = 0x03;

    /**
     * Set by stop() and cleared by connect(); while true, a read failure in ConnectedThread, such
     * as from the socket stop() closes, posts no MESSAGE_CONNECTION_LOST.
     */
    private boolean disconnecting = false;

    private final BluetoothAdapter mAdapter;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Shared by both threads: each new ConnectThread replaces it in its constructor, and both
     * cancel() methods close whatever socket it holds at that moment.
     */
    private BluetoothSocket mSocket;
    private Handler mHandler;

    /**
     * Counter, index and both element bytes of the last frame written; null until a write succeeds
     * and again after resetExpectedIndex().
     */
    private byte[] expectedIndex;
    /**
     * The four value bytes of the last WRITE frame, or null after a READ frame.
     */
    private byte[] expectedData;

    /**
     * Static, so one sequence is shared by every instance of the service.
     */
    private static byte counter;

    private static final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    public BluetoothService(Handler handler){
        this.mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    public void setHandler(Handler newHandler){
        this.mHandler = newHandler;
    }

    public void resetExpectedIndex(){
        expectedIndex = null;
    }

    public byte[] getExpectedIndex(){
        return expectedIndex;
    }

    public byte[] getExpectedData(){
        return expectedData;
    }

    /**
     * Cancels any pending attempt and any live link before starting a new attempt, so at most one
     * of each exists; the new ConnectThread's constructor replaces mSocket before start() runs.
     */
    public synchronized void connect(BluetoothDevice device){
        if(mConnectThread!=null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        disconnecting = false;

        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }
    /**
     * Call after MESSAGE_CONNECTED: by then ConnectThread has cleared itself, so the cancel here
     * cannot close the new socket, and the ConnectedThread takes its streams from the current
     * mSocket.
     */
    public synchronized void connected(){
        if(mConnectThread!=null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mConnectedThread = new ConnectedThread();
        mConnectedThread.start();
    }

    /**
     * disconnecting is set before the threads are cancelled so the read failure from the closed
     * socket is not reported as a lost link; connecting again needs setHandler first, since
     * ConnectThread posts through mHandler.
     */
    public synchronized void stop(){
        disconnecting = true;
        if(mConnectThread!=null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        setHandler(null);
    }


    /**
     * Convert the short to bytes and send the READ command
     *
     * @param data the element to read
     */
    public void readData(short data) {
        readData(data, (byte) 0x00);
    }

    /**
     * A READ frame carries all-zero value bytes.
     */
    public void readData(short data, byte index) {
        sendData(READ, data, index, 0);
    }

    /**
     * Convert the short and int to bytes and send the WRITE command
     *
     * @param data  the element to write to
     * @param value the value which will be set
     */
    public void writeData(short data, int value) {
        writeData(data, (byte) 0x00, value);
    }

    public void writeData(short data, byte index, int value) {
        sendData(WRITE, data, index, value);
    }

    /**
     * Frame layout by position: 0-4 SD, 5 TYPE, 6 zero, 7 command, 8 DIVIDER, 9 counter, 10 index,
     * 11 DIVIDER, 12-13 element bytes, 14 DIVIDER, 15-16 value bytes 0-1, 17 DIVIDER, 18-19 value
     * bytes 2-3, 20-23 ED. write() reads the counter, index and payload back from these fixed
     * positions, so moving a field means changing both places.
     */
    private void sendData(byte commandType, short data, byte index, int value){
        byte[] dataByte = DataTypeOperations.shortToByteArray(data);
        byte[] valueByte = DataTypeOperations.intToByteArray(value);

        byte[] message = new byte[] {SD, SD, SD, SD, SD, TYPE, 0x00, commandType, DIVIDER, counter, index, DIVIDER, dataByte[0], dataByte[1], DIVIDER, valueByte[0], valueByte[1], DIVIDER, valueByte[2], valueByte[3], ED, ED, ED, ED};
        write(message);
    }

    private void write(byte[] out){
        //if the thread is not yet connected
        ConnectedThread r;
        // Only the thread reference is taken under the lock, so the blocking stream write runs
        // outside it. Without a connection, or when the write fails, the frame is dropped and the
        // counter is not advanced.
        synchronized (this) {
            if (mConnectedThread == null){
                return;
            }
            r = mConnectedThread;
        }
        if(!r.write(out))
            return;
        // Example: a WRITE sent with counter 5 and index 0 records expectedIndex {5, 0, element
        // byte 0, element byte 1} and expectedData from positions 15, 16, 18 and 19.
        expectedIndex = new byte[]{out[9], out[10], out[12], out[13]};
        if(out[7] == READ)
            expectedData = null;
        else if(out[7] == WRITE)
            expectedData = new byte[]{out[15], out[16], out[18], out[19]};
        // Byte arithmetic wraps the counter from 127 to -128, so values repeat every 256
        // successful frames.
        counter++;
    }

    /**
     * Opens the socket off the UI thread and reports the outcome once, only while it is still the
     * service's current attempt.
     */
    private class ConnectThread extends Thread{

        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device){
            mmDevice = device;
            try{
                // Assigns the service-wide socket at construction, which is why connect() cancels
                // the old threads before creating this one.
                mSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
            }catch (IOException e){
                e.printStackTrace();
                mSocket = null;
            }
        }

        public void run(){
            mAdapter.cancelDiscovery();
            try{
                // A socket that could not be created fails like a refused connect.
                if(mSocket == null)
                    throw new IOException("no socket");
                mSocket.connect();
            }catch (IOException e){
                e.printStackTrace();
                try {
                    synchronized (BluetoothService.this){
                        // An attempt that stop() or a newer connect() cancelled opens no link.
                        if(mConnectThread != this)
                            return;
                        // The check and the socket swap share the service lock, so a cancel from
                        // stop() or connect() either prevents the fallback or closes the new
                        // socket afterwards; the fallback calls the device's
                        // createRfcommSocket(int) by reflection with argument 1.
                        Method createRfcommSocket = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                        mSocket = (BluetoothSocket) createRfcommSocket.invoke(mmDevice, 1);
                    }
                    // The blocking connect runs outside the lock; a cancel meanwhile closes this
                    // socket and makes the call throw.
                    mSocket.connect();
                } catch (Exception e2){
                    e2.printStackTrace();
                    synchronized (BluetoothService.this){
                        // A cancelled attempt's socket is closed already, and mSocket may be a
                        // newer one; stop() has also dropped the handler.
                        if(mConnectThread != this)
                            return;
                        mConnectThread = null;
                        try{
                            if(mSocket != null)
                                mSocket.close();
                        }catch (IOException e3){
                            e3.printStackTrace();
                        }
                        // MESSAGE_CONNECTION_FAILED reaches the handler only for the attempt that
                        // is still current, after its socket is closed.
                        mHandler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
                    }
                    return;
                }
            }
            // Cleared under the service lock so a later connected() or connect() does not cancel
            // this thread. Its cancel() would close the socket that is now in use. A cancelled
            // attempt reports nothing.
            synchronized (BluetoothService.this){
                if(mConnectThread != this)
                    return;
                mConnectThread = null;
                mHandler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();
            }
        }

        /**
         * Closes the shared mSocket, which makes a connect() blocked in run() fail.
         */
        public void cancel(){
            try{
                mSocket.close();
                this.interrupt();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads on its own thread and writes on the caller's thread, both through the streams of the
     * socket that was current when it was constructed.
     */
    public class ConnectedThread extends Thread{

        private final InputStream mmInStream;
        private final OutputStream mmOutStream;


        public ConnectedThread(){
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try{
                tmpIn = mSocket.getInputStream();
                tmpOut = mSocket.getOutputStream();
            }catch (IOException e){
                e.printStackTrace();
            }
            // If fetching the streams fails both stay null, and the first read in run() throws,
            // which the catch reports as a lost link unless stopping.
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run(){
            // A read returns whatever has arrived, up to 24 bytes, so one frame can come split
            // across several MESSAGE_READ messages.
            byte[] buffer = new byte[24];
            int bytes;
            while(true){
                try{
                    bytes = mmInStream.read(buffer);
                    // The exact-size copy gives the handler an array the next read does not
                    // overwrite. At end of stream read returns -1, the allocation throws, and the
                    // catch ends the loop.
                    byte[] readBuf = new byte[bytes];
                    System.arraycopy(buffer, 0, readBuf, 0, bytes);
                    mHandler.obtainMessage(MESSAGE_READ, readBuf).sendToTarget();
                }catch (Exception e){
                    // Any failure ends the loop, including the closed socket from cancel(); the
                    // disconnecting flag keeps a deliberate stop silent.
                    if(!disconnecting)
                        mHandler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
                    break;
                }
            }
        }

        /**
         * The boolean result steers write() in the service; MESSAGE_WRITTEN carries the very array
         * that was sent.
         */
        public boolean write(byte[] buffer){
            try{
                mmOutStream.write(buffer);
                mHandler.obtainMessage(MESSAGE_WRITTEN, buffer).sendToTarget();
                return true;
            }catch (IOException e){
                return false;
            }
        }

        /**
         * Closing the socket makes the blocked read in run() throw, which ends the loop.
         */
        public void cancel(){
            try{
                mSocket.close();
                this.interrupt();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }
}
