/*
 * Keeps a TLS push channel to the server at the host and port held in Prefs, trusting the app's
 * trust store. connect opens the socket, submits this object's read loop to a shared executor,
 * then writes a login frame; sendHeartBeat writes keepalive frames while connected. Each frame is
 * a magic byte, a command byte, a big-endian two-byte length, the payload and a closing magic
 * byte. run turns server frames into refresh, logout or pull actions, and always ends by closing
 * and broadcasting a reconnect check.
 */
package com.selvezo.enurse.service;

import android.content.Context;
import android.content.Intent;

import com.selvezo.common.util.IOUtils;
import com.selvezo.common.util.KeyStoreManager;
import com.selvezo.common.util.Logger;
import com.selvezo.enurse.MainActivity;
import com.selvezo.enurse.util.Prefs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class Connection implements Closeable, Runnable {

    private static final byte HEART_PACKET = 0x10;

    private static final byte PUSH_CONNECTION = 0x17;

    private static final byte HEART_PACKET_VALIDATE = 0x11;

    private static final byte MAGIC_NUMBER = 0x7e;

    /**
     * Shared by every instance and single-threaded, so a later connection's read loop waits until
     * the earlier run loop returns.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Becomes true only after the login frame is written; close uses getAndSet so teardown runs
     * once per successful connect.
     */
    private AtomicBoolean connected = new AtomicBoolean();

    private SSLSocket socket;

    private InputStream is;

    private OutputStream os;

    private Future<?> future;

    private static final int TIME_OUT = 10000;

    private Context context;

    /**
     * Returns false after releasing streams and socket on an I/O error, and throws
     * IllegalStateException on TLS or trust-store setup errors. The read loop is submitted before
     * the login frame is sent, so it may start reading while connected is still false.
     */
    public boolean connect(Context context, byte[] userName, byte[] ticket) {
        boolean success;
        try {
            Logger.d("Connecting to push port.");
            this.context = context;
            // build SSLContext
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyStore trustStore = KeyStoreManager.getInstance().getTrustStore(context);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            sslContext.init(null, tmf.getTrustManagers(), null);
            SSLSocketFactory factory = sslContext.getSocketFactory();
            Prefs prefs = Prefs.getInstance(context);
            // create socket
            socket = (SSLSocket) factory.createSocket();
            socket.connect(new InetSocketAddress(prefs.getServerHost(), prefs.getPushPort()), TIME_OUT);
            socket.startHandshake();
            is = socket.getInputStream();
            os = socket.getOutputStream();
            // start receive thread
            future = EXECUTOR.submit(this);
            // send login packet
            ByteBuffer bb = ByteBuffer.allocate(6 + userName.length + ticket.length);
            bb.put(MAGIC_NUMBER);
            bb.put(PUSH_CONNECTION);
            bb.putShort((short) (1 + userName.length + ticket.length));
            bb.put(userName);
            bb.put((byte) 0);
            bb.put(ticket);
            bb.put(MAGIC_NUMBER);
            os.write(bb.array());
            connected.set(true);
            success = true;
        } catch (IOException e) {
            // connected is still false here, so close() would do nothing and the resources are
            // released directly.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(socket);
            Logger.v("Failed push connection:", e.getMessage());
            success = false;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return success;
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Writes nothing and returns false when not connected; a write error closes the connection,
     * which also cancels the read loop.
     */
    public boolean sendHeartBeat(byte[] userName) {
        try {
            if (connected.get()) {
                // Same layout as the login frame without a ticket: a 4-byte name gives 10 bytes
                // and a length field of 5.
                ByteBuffer bb = ByteBuffer.allocate(1 + 5 + userName.length);
                bb.put(MAGIC_NUMBER);
                bb.put(HEART_PACKET);
                bb.putShort((short) (1 + userName.length));
                bb.put(userName);
                bb.put((byte) 0);
                bb.put(MAGIC_NUMBER);
                os.write(bb.array());
                return true;
            }
        } catch (IOException e) {
            close();
            Logger.v("Send heartBeat failed.");
        }
        return false;
    }

    @Override
    public void close() {
        // Only the caller that flips the flag from true tears down; repeated or concurrent calls
        // return without effect.
        if (connected.getAndSet(false)) {
            future.cancel(true);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(socket);
        }
    }

    @Override
    public void run() {
        try {
            // With this buffer the length must lie in 1..199 so that the payload plus closing
            // magic fits.
            byte[] buf = new byte[200];
            int length;
            while (true) {
                if (IOUtils.readFully(is, buf, 0, 4) < 4) {
                    Logger.d("Server closed connection.");
                    break;
                }
                if (buf[0] != MAGIC_NUMBER) {
                    Logger.e("Invalid start magic number:", buf[0]);
                    break;
                }
                // Unsigned big-endian: header bytes 0x00, 0x0D give 13.
                length = ((buf[2] & 0xFF) << 8) + (buf[3] & 0xFF);
                if (length < 1 || length >= buf.length) {
                    Logger.e("Invalid packet length:", length);
                    break;
                }
                // Saved now because the next read overwrites buf from index 0.
                int code = buf[1];
                // Reads the payload and closing magic into buf[0..length], so the closing magic
                // sits at buf[length].
                if (IOUtils.readFully(is, buf, 0, length + 1) < length + 1) {
                    Logger.d("Server closed connection.");
                    break;
                }
                // Heartbeat replies are skipped without checking their closing magic.
                if (code == HEART_PACKET_VALIDATE) {
                    Logger.d("received heart beat.");
                    continue;
                } else if (code != PUSH_CONNECTION) {
                    Logger.e("Invalid command code:", code);
                    Intent intentLogout = new Intent();
                    intentLogout.setAction("com.selvezo.enurse.receiver.LOGOUT");
                    context.sendBroadcast(intentLogout);
                    break;
                }
                if (buf[length] != MAGIC_NUMBER) {
                    Logger.e("Invalid end magic number:", code);
                    break;
                }
                // A push payload ends with a zero separator and a status byte; with length 13 this
                // checks buf[11] and reads the status from buf[12].
                if (length < 2 || buf[length - 2] != 0) {
                    Logger.e("Invalid push packet data");
                    break;
                }
                int status = buf[length - 1] & 0xff;
                if (status == 0) {
                    Logger.d("Push connection succeeded.");
                    MainActivity.refresh(context);
                    continue;
                } else if (status == 1) {
                    Logger.w("Login failed, logout.");
                    Intent intentLogout = new Intent();
                    intentLogout.setAction("com.selvezo.enurse.receiver.LOGOUT");
                    context.sendBroadcast(intentLogout);
                    continue;
                } else if (status == 2) {
                    Logger.d("received notification from server.");
                    Intent intentPull = new Intent();
                    intentPull.setAction("com.selvezo.enurse.receiver.PULL");
                    context.sendBroadcast(intentPull);
                }
            }
        } catch (IOException e) {
            Logger.v("Read connection is broken.");
        }
        // Every break and read error reaches here; close acts only if connected was still true.
        close();
        Logger.v("Push connection dropped, trying to reconnect.");
        Intent intent = new Intent();
        intent.setAction("com.selvezo.enurse.receiver.CHECK_CONNECT");
        context.sendBroadcast(intent);
    }

}
