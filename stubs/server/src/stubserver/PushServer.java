/*
 * Stand-in for the app's server (stubs/server): the push channel. TLS on the push port, frames
 * 7E code len16 payload 7E as com.selvezo.enurse.service.Connection writes and reads them:
 *   login     0x17  user 00 ticket-bytes   -> 0x17 user 00 status (0 signed in, 1 refused)
 *   heartbeat 0x10  user 00                -> 0x11 user 00
 *   pull      0x17  user 00 02             (sent to a worker's open connections)
 */
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

final class PushServer {

    private static final int MAGIC = 0x7e;
    private static final int HEART_PACKET = 0x10;
    private static final int HEART_PACKET_VALIDATE = 0x11;
    private static final int PUSH_CONNECTION = 0x17;
    static final int STATUS_OK = 0;
    static final int STATUS_REFUSED = 1;
    static final int STATUS_PULL = 2;

    private final Store store;
    private final ServerSocket serverSocket;
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    PushServer(SSLContext sslContext, Store store, int port) throws IOException {
        this.store = store;
        serverSocket = sslContext.getServerSocketFactory().createServerSocket(port, 50,
                InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stub-push-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    /** Sends status 2 (pull) to every signed-in connection of the user; returns how many. */
    int push(String userName) {
        int sent = 0;
        for (Client c : clients) {
            if (userName.equals(c.user) && c.send(PUSH_CONNECTION, status(userName, STATUS_PULL)))
                sent++;
        }
        StubServer.log("push " + userName + ": pull sent to " + sent + " connection(s)");
        return sent;
    }

    void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Client c : clients)
            c.close();
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket socket = serverSocket.accept();
                Client c = new Client(socket);
                clients.add(c);
                Thread t = new Thread(c, "stub-push-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped)
                    StubServer.log("push accept failed: " + e.getMessage());
            }
        }
    }

    private static byte[] status(String userName, int status) {
        byte[] name = userName.getBytes(StandardCharsets.UTF_8);
        byte[] payload = Arrays.copyOf(name, name.length + 2);
        payload[name.length + 1] = (byte) status;
        return payload;
    }

    /** Reads exactly n bytes, or returns null at the end of the stream. */
    private static byte[] read(InputStream in, int n) throws IOException {
        byte[] buf = in.readNBytes(n);
        return buf.length < n ? null : buf;
    }

    private final class Client implements Runnable {
        private final Socket socket;
        private OutputStream out;
        private volatile String user;
        private String ticket;

        Client(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                out = socket.getOutputStream();
                while (true) {
                    byte[] head = read(in, 4);
                    if (head == null)
                        break;
                    if ((head[0] & 0xff) != MAGIC) {
                        StubServer.log("push: bad start byte, closing");
                        break;
                    }
                    int code = head[1] & 0xff;
                    int length = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
                    byte[] body = read(in, length + 1);
                    if (body == null)
                        break;
                    if ((body[length] & 0xff) != MAGIC) {
                        StubServer.log("push: bad end byte, closing");
                        break;
                    }
                    int zero = 0;
                    while (zero < length && body[zero] != 0)
                        zero++;
                    if (zero == length) {
                        StubServer.log("push: frame without user name, closing");
                        break;
                    }
                    String name = new String(body, 0, zero, StandardCharsets.UTF_8);
                    if (code == PUSH_CONNECTION) {
                        String hex = Store.hex(Arrays.copyOfRange(body, zero + 1, length));
                        if (store.signedIn(name, hex) == null) {
                            StubServer.log("push login " + name + ": bad ticket, refused");
                            send(PUSH_CONNECTION, status(name, STATUS_REFUSED));
                            break;
                        }
                        user = name;
                        ticket = hex;
                        StubServer.log("push login " + name + ": ok");
                        send(PUSH_CONNECTION, status(name, STATUS_OK));
                    } else if (code == HEART_PACKET) {
                        if (user == null || !user.equals(name)) {
                            StubServer.log("push: heartbeat before login, closing");
                            break;
                        }
                        if (store.signedIn(user, ticket) == null) {
                            // signed in again elsewhere since: this ticket is no longer valid
                            StubServer.log("push heartbeat " + name + ": ticket no longer valid, refused");
                            send(PUSH_CONNECTION, status(name, STATUS_REFUSED));
                            break;
                        }
                        send(HEART_PACKET_VALIDATE, Arrays.copyOf(body, zero + 1));
                    } else {
                        StubServer.log("push: unknown frame code " + code + ", closing");
                        break;
                    }
                }
            } catch (IOException e) {
                if (!stopped)
                    StubServer.log("push connection broken: " + e.getMessage());
            }
            close();
        }

        synchronized boolean send(int code, byte[] payload) {
            byte[] frame = new byte[payload.length + 5];
            frame[0] = (byte) MAGIC;
            frame[1] = (byte) code;
            frame[2] = (byte) (payload.length >> 8);
            frame[3] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 4, payload.length);
            frame[frame.length - 1] = (byte) MAGIC;
            try {
                out.write(frame);
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
