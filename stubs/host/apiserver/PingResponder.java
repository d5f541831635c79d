// Stand-in written for this project, part of the API server stand-in (ApiServer): it answers the
// latency probe that com.alroro.lib.net.PingTester sends to a VPN server's OpenVPN port, an OpenVPN
// control-channel hard reset (P_CONTROL_HARD_RESET_CLIENT_V2), with the server's hard reset
// (P_CONTROL_HARD_RESET_SERVER_V2) that acknowledges it and names the client's session id. Over TCP
// each packet carries a 2-byte length before it; a port with an obscure-key XORs each packet (not the
// length) with the key. The reply leaves after the server's delay, the distance of the host it stands
// for. It serves no VPN traffic.
package apiserver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class PingResponder implements Closeable {
    private static final int HARD_RESET_CLIENT_V2 = 7;
    private static final int HARD_RESET_SERVER_V2 = 8;

    private final String obscureKey;
    private final int delayMs;
    private final byte[] sessionId = new byte[8];
    private final Closeable socket;

    PingResponder(String host, String proto, int port, String obscureKey, int delayMs,
                  ExecutorService workers, ScheduledExecutorService timer) throws IOException {
        this.obscureKey = obscureKey == null || obscureKey.isEmpty() ? null : obscureKey;
        this.delayMs = delayMs;
        // One session id serves every client of this responder, while an OpenVPN server picks a
        // new one for each session.
        new SecureRandom().nextBytes(sessionId);
        InetSocketAddress address = new InetSocketAddress(host, port);
        if ("udp".equals(proto)) {
            DatagramSocket udp = new DatagramSocket(address);
            socket = udp;
            workers.execute(() -> serveUdp(udp, timer));
        } else {
            ServerSocket tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(address);
            socket = tcp;
            workers.execute(() -> acceptTcp(tcp, workers));
        }
    }

    private void serveUdp(DatagramSocket udp, ScheduledExecutorService timer) {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (reply != null) {
                    DatagramPacket out = new DatagramPacket(reply, reply.length, packet.getSocketAddress());
                    timer.schedule(() -> {
                        udp.send(out);
                        return null;
                    }, delayMs, TimeUnit.MILLISECONDS);
                }
            } catch (IOException e) {
                // closed, or one bad datagram: the loop ends or goes on
            }
        }
    }

    private void acceptTcp(ServerSocket tcp, ExecutorService workers) {
        while (!tcp.isClosed()) {
            try {
                Socket client = tcp.accept();
                workers.execute(() -> serveTcp(client));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveTcp(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                byte[] reply = answer(packet);
                // Any packet but a client hard reset ends the TCP connection here; an OpenVPN
                // server would go on with the TLS handshake on it.
                if (reply == null) {
                    return;
                }
                Thread.sleep(delayMs);
                out.write(ByteBuffer.allocate(2 + reply.length).putShort((short) reply.length).put(reply).array());
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the connection
        }
    }

    /**
     * The reply to one packet, or null when it is not a client hard reset: opcode and key id,
     * this server's session id, an ack of one packet id (the client's), the client's session id,
     * then the reply's own packet id 0.
     */
    private byte[] answer(byte[] packet) {
        xor(packet);
        if (packet.length < 14 || (packet[0] & 0xff) >> 3 != HARD_RESET_CLIENT_V2) {
            return null;
        }
        ByteBuffer reply = ByteBuffer.allocate(26);
        reply.put((byte) (HARD_RESET_SERVER_V2 << 3));
        reply.put(sessionId);
        reply.put((byte) 1);
        reply.put(packet, 10, 4);
        reply.put(packet, 1, 8);
        reply.putInt(0);
        byte[] bytes = reply.array();
        xor(bytes);
        return bytes;
    }

    private void xor(byte[] bytes) {
        if (obscureKey == null) {
            return;
        }
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= (byte) (obscureKey.charAt(i % obscureKey.length()) & 0xff);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
