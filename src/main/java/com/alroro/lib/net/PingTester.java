/*
 * Measures latency and loss to VPN server ports over UDP and TCP, and writes the results back into
 * the port and server objects. setServers or startPingServer turn each "udp" or "tcp" port into a
 * PortPinger holding a fixed set of random nonzero ping ids. start then runs runPings, which opens
 * a non-blocking channel per pinger and polls them all through one Selector for at most five
 * seconds, stopping early once every pinger has all its replies. Each pinger's success percent and
 * average round trip reach its port when it completes or, at the deadline, through reportResults,
 * which then sets each server's delay from its first port after sorting.
 */
package com.alroro.lib.net;

import android.util.Log;

import com.alroro.lib.BeanACVpnService;
import com.alroro.lib.model.BeanPort;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.stat.util.StatLogger;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 服务器延迟测试器
 */
public class PingTester {

    /**
     * When false, every Log and StatLogger trace in this class is skipped.
     */
    private static boolean debugEnabled = false;

    /**
     * Shared by all pingers to draw ping ids; it is seeded with the current time.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'};

    private List<BeanVpnServer> servers;

    /**
     * Filled by addPorts and read by openChannels, allReceived and reportResults. Entries are only
     * ever added, never cleared.
     */
    private List<PortPinger> udpTargets = new ArrayList<>();

    private List<PortPinger> tcpTargets = new ArrayList<>();

    /**
     * Reset by openChannels and incremented for each target whose channel cannot be opened.
     */
    private int failedCount = 0;

    /**
     * 汇总测速结果
     */
    private void reportResults() {
        // Pingers not yet done at the deadline get their partial results applied here; done ones
        // were already applied by allReceived.
        for (PortPinger pinger : udpTargets) { // 给各个节点端口 延迟赋值
            if (debugEnabled) {
                pinger.logStats("UDP");
            }
            if (!pinger.done)
                applyDelay(pinger);
        }
        for (PortPinger pinger : tcpTargets) { // 给各个节点端口 延迟赋值
            if (debugEnabled) {
                pinger.logStats("TCP");
            }
            if (!pinger.done)
                applyDelay(pinger);
        }
        for (BeanVpnServer server : servers) { // 把服务器节点延迟排序
            updateServerDelay(server);
        }
    }

    /**
     * Each pinger whose ids all have replies is marked done and has its result applied exactly
     * once. The method returns true only when no pinger is still waiting, which lets runPings stop
     * before five seconds.
     */
    private boolean allReceived() {
        boolean isAll = true;
        for (PortPinger pinger : udpTargets) {
            if (pinger.done)
                continue;
            else if (pinger.isAllReplied()) {
                pinger.done = true;
                applyDelay(pinger);
            } else {
                isAll = false;
            }
        }
        for (PortPinger pinger : tcpTargets) {
            if (pinger.done)
                continue;
            else if (pinger.isAllReplied()) {
                pinger.done = true;
                applyDelay(pinger);
            } else {
                isAll = false;
            }
        }
        return isAll;
    }

    /**
     * 开启测速
     * 5 秒超时
     */
    private void runPings() {
        Selector selector = null;
        // Maps each opened channel to its pinger; targets whose channel failed to open are absent
        // and collect no replies.
        Map<Channel, PortPinger> channels = new HashMap<>();

        try {
            selector = Selector.open();
            openChannels(channels, selector);
            long stopTime = System.currentTimeMillis() + 5000L;

            // 主循环：监听读事件，处理和统计结果
            while (System.currentTimeMillis() < stopTime) {
                // Waits up to one second for readable data, then clears the selected keys, because
                // every channel is polled on each pass anyway. UDP resends and TCP connect
                // completion rely on this polling rather than on readiness.
                selector.select(1000L);
                selector.selectedKeys().clear();

                for (Map.Entry<Channel, PortPinger> entry : channels.entrySet()) {
                    if (entry.getKey() instanceof DatagramChannel) {
                        processUdp((DatagramChannel) entry.getKey(), entry.getValue());
                    } else if (entry.getKey() instanceof SocketChannel) {
                        // A false result means the TCP channel failed and was closed, so its key
                        // is cancelled; the pinger keeps whatever replies it already had.
                        if (!processTcp((SocketChannel) entry.getKey(), entry.getValue())) {
                            ((SocketChannel) entry.getKey()).keyFor(selector).cancel();
                        }
                    }
                }
                if (allReceived())
                    break;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // The selector and channels are closed even after an exception, and reportResults runs
            // afterwards in every case.
            if (selector != null)
                closeSelectorQuietly(selector);
            for (Map.Entry<Channel, PortPinger> entry : channels.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }
        reportResults();
    }

    /**
     * 创建 数据包，
     * @param id 标识Id
     * @return 数据包
     */
    private static ByteBuffer buildPacket(long id) {
        // The packet is 14 bytes: a head byte of 7 << 3 (56), the 8-byte id in ByteBuffer's
        // default big-endian order, then five zero bytes. Its position stays 0 and its limit 14,
        // so it is ready to write.
        byte head = 7 << 3;
        byte[] long_bytes = longToBytes(id);
        byte[] padding = new byte[]{0, 0, 0, 0, 0};
        ByteBuffer resultBuffer = ByteBuffer.allocate(1 + long_bytes.length + padding.length);
        byte[] array = resultBuffer.array();
        array[0] = head; // 1 字节
        System.arraycopy(long_bytes, 0, array, 1, long_bytes.length); // 1-8 字节，8个字节
        System.arraycopy(padding, 0, array, 1 + long_bytes.length, padding.length); // padding
        return resultBuffer;
    }

    private static byte[] longToBytes(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(0, value);
        return buffer.array();
    }

    /**
     * Returns 0, which no pinger uses as an id, for anything that is not a valid reply. The first
     * byte shifted right by 3 must equal 8 or 5, and at least 22 bytes are needed because the id
     * is read from bytes 14 to 21.
     */
    private static long parseId(byte[] data) {
        if (data == null || data.length == 0)
            return 0L;
        int type = (data[0] >> 3);
        if (type != 8 && type != 5)
            return 0L;
        if (data.length < 22)
            return 0L;
        byte[] id = Arrays.copyOfRange(data, 14, 22);
        return bytesToLong(id);
    }

    /**
     * Expects exactly 8 bytes; the flip makes the written bytes readable, so getLong returns them
     * as a big-endian long.
     */
    private static long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(bytes, 0, bytes.length);
        ((Buffer) buffer).flip();//need flip 
        return buffer.getLong();
    }

    /**
     * XORs each byte from start up to the limit with the low byte of a key character, cycling
     * through the key from its first character. For example, with start 2 and a 3-character key,
     * index 5 uses character 0. Applying it twice restores the data, which is how replies are
     * decoded.
     */
    private static void xorObscure(ByteBuffer buffer, String key, int start) {
        int keyLength = key.length();
        byte[] array = buffer.array();
        for (int j = start; j < buffer.limit(); j++) {
            array[j] = (byte) (array[j] ^ (byte) (key.charAt((j - start) % keyLength) & 0xFF));
        }
    }

    /**
     * Decodes the buffer in place from maskHeaderLength to the limit (0 for UDP, 2 for TCP, to
     * skip the length prefix), then drops zero bytes that directly follow the header. For example,
     * two leading zero bytes are removed so that parseId sees the type byte at index 0. Without a
     * key, nothing is decoded or dropped; only the header is cut off.
     */
    private static byte[] unmaskPacket(ByteBuffer buffer, String obscureKey, int maskHeaderLength) {
        byte[] array = buffer.array();
        int zerosCount = 0;
        if (obscureKey != null) {
            xorObscure(buffer, obscureKey, maskHeaderLength); // 解密 VPN Server 特定格式
            for (int i = maskHeaderLength; i < buffer.limit() && array[i] == 0; i++) {
                zerosCount++;
            }
        }
        return Arrays.copyOfRange(array, maskHeaderLength + zerosCount, buffer.limit());
    }

    /**
     * A server with no ports left after removeInvalidPorts gets delay -1; otherwise it takes the
     * delay of the first port after sorting by BeanPort's natural order.
     */
    private void updateServerDelay(BeanVpnServer server) {
        server.removeInvalidPorts();
        if (server.getTotalPorts() == null || server.getTotalPorts().size() == 0) {
            server.delay = -1;
        } else {
            Collections.sort(server.getTotalPorts()); // 升序，delay 越低越靠前
            server.delay = (int) server.getTotalPorts().get(0).delay;
        }
    }

    /**
     * Writes the pinger's success percent and average round trip to its port; it is called once
     * per pinger, by either allReceived or reportResults.
     */
    private void applyDelay(PortPinger pinger) {
        if (pinger == null || pinger.port == null)
            return;
        pinger.port.setDelay(pinger.getSuccessPercent(), pinger.getAverageRtt());
    }

    /**
     * Servers with a null port list stay in servers, so updateServerDelay still runs for them, but
     * they get no ping targets.
     */
    public void setServers(List<BeanVpnServer> servers) {
        this.servers = servers;
        for (BeanVpnServer server : this.servers) {
            if (server.getTotalPorts() != null) {
                addPorts(server, server.getTotalPorts());
            }
        }
    }

    /**
     * 设置待测速的单个VPN服务器
     * @param server VPN服务器
     */
    public void startPingServer(BeanVpnServer server) {
        // The server must have a non-null port list, because addPorts iterates over it directly.
        this.servers = new ArrayList<>();
        this.servers.add(server);
        addPorts(server, server.getTotalPorts());
    }

    private void addPorts(BeanVpnServer server, List<BeanPort> ports) {
        // Every port's delay is first reset to 0 percent and 0 ms, so ports with another proto,
        // which get no pinger, keep these zero values.
        for (BeanPort port : ports) {
            port.setDelay(0, 0); // init
            if ("udp".equals(port.proto)) {
                addUdpTarget(server, port);
            } else if ("tcp".equals(port.proto)) {
                addTcpTarget(server, port);
            }
        }
    }

    private void addUdpTarget(BeanVpnServer server, BeanPort port) {
        // UDP pingers carry 5 ids and TCP pingers 2, so success percent moves in steps of 20 for
        // UDP and 50 for TCP.
        udpTargets.add(new PortPinger(server, port, 5));
    }

    private void addTcpTarget(BeanVpnServer server, BeanPort port) {
        tcpTargets.add(new PortPinger(server, port, 2));
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, e.g. {0x0A, 0xFF} gives "0A FF
     * ".
     */
    private static String toHexString(byte[] data, int length) {
        char[] buffer = new char[length * 3];

        for (int i = 0; i < length; ++i) {
            int v = data[i] & 255;
            buffer[i * 3] = HEX_DIGITS[v >>> 4];
            buffer[i * 3 + 1] = HEX_DIGITS[v & 15];
            buffer[i * 3 + 2] = ' ';
        }
        return new String(buffer);
    }

    /**
     * Blocks the calling thread for up to about five seconds. releaseSockets is called only after
     * every channel is closed, and it is passed this same instance used by the protect calls.
     */
    public void start() {
        runPings();
        BeanACVpnService.releaseSockets(this);
    }

    /**
     * 通道打开
     * @param channels 每个服务器端口有一个测速结果Map
     * @param selector NIO回调
     */
    private void openChannels(Map<Channel, PortPinger> channels, Selector selector) {
        failedCount = 0;
        for (PortPinger pinger : udpTargets) {
            // 根据 host 和 port 创建地址
            InetSocketAddress server = new InetSocketAddress(pinger.server.host, pinger.port.port);
            DatagramChannel channel = null;
            try {
                channel = DatagramChannel.open(); // UDP Socket
                channel.configureBlocking(false); // 设置异步
                channel.socket().bind(null); // holds socket fd
                BeanACVpnService.protectUdpSocket(this, channel.socket()); // 保护 trick
                channel.connect(server); // 异步/阻塞连接
                channel.register(selector, SelectionKey.OP_READ);
                channels.put(channel, pinger);
                // The first UDP ping goes out right away and later ones are sent by processUdp;
                // TCP pings wait until the connection completes.
                pinger.sendPing(channel, pinger.findFreeId());
            } catch (Throwable ex) {
                // A target whose channel fails is counted, closed and left out of channels, so it
                // ends with no replies and 0 percent success.
                if (debugEnabled)
                    Log.w("PING", "UDP exception on " + server + ":" + ex.getMessage());
                closeQuietly(channel);
                failedCount++;
            }
        }
        for (PortPinger pinger : tcpTargets) {
            InetSocketAddress server = new InetSocketAddress(pinger.server.host, pinger.port.port);
            SocketChannel channel = null;
            try {
                channel = SocketChannel.open(); // TCP Socket
                channel.configureBlocking(false); // 设置异步
                BeanACVpnService.protectTcpSocket(this, channel.socket()); // 保护 trick
                channel.connect(server); // 异步/阻塞连接
                // Registered for reads even while the connect is still pending; processTcp is
                // polled on every pass regardless and completes the connect with finishConnect.
                channel.register(selector, SelectionKey.OP_READ);
                channels.put(channel, pinger);
            } catch (Throwable ex) {
                if (debugEnabled)
                    Log.w("PING", "TCP exception on " + server + ":" + ex.getMessage());
                closeQuietly(channel);
                failedCount++;
            }
        }
        channels.size();
    }

    private void processUdp(DatagramChannel channel, PortPinger pinger) {
        try {
            long lastSendTime = pinger.getLastSendTime();
            // Sends the next unused id once 300 ms have passed since the last send; when every id
            // is used, findFreeId returns 0 and sendPing does nothing. Because the loop wakes at
            // least once a second, UDP ids go out roughly 300 ms to 1 s apart.
            if ((System.currentTimeMillis() - lastSendTime) >= 300L) {
                long toSendId = pinger.findFreeId();
                pinger.sendPing(channel, toSendId);
            }
            ByteBuffer buffer = ByteBuffer.allocate(2048);
            int read;
            // Drains every datagram available now; the non-blocking read returns 0 when none is
            // left, which ends the loop.
            while ((read = channel.read(buffer)) > 0) {
                ((Buffer) buffer).flip(); // 读取结束，准备从头读取
                // UDP replies have no length prefix, so decoding starts at byte 0.
                byte[] resultBytes = unmaskPacket(buffer, pinger.port.obscureKey, 0);
                long recvId = parseId(resultBytes);
                ((Buffer) buffer).clear(); // reset
                if (debugEnabled) {
                    Log.v("PING", "Received:" + toHexString(longToBytes(recvId), 8) + " (" + pinger.port.proto + ":" + pinger.port.port + ")");
                }
                pinger.recordReply(recvId, System.currentTimeMillis());
            }
        } catch (Throwable ex) {
            if (debugEnabled)
                Log.v("PING", "processUdp exception:" + ex.getMessage());
        }
    }

    private boolean processTcp(SocketChannel channel, PortPinger pinger) {
        try {
            if (channel.isConnected()) {
                // A connected TCP channel either sends a ping or reads, never both in one pass.
                // Reading happens only while findFreeIdWhenIdle returns 0, meaning it met an id
                // awaiting a reply or every id is answered.
                long freeId = pinger.findFreeIdWhenIdle();
                if (freeId != 0L) { // 没有等待回复的请求，发送下一个
                    pinger.sendPing(channel, freeId);
                } else { // 读取服务器回复的 具体内容(根据 Request 具体字段判断)
                    ByteBuffer buffer = ByteBuffer.allocate(2048);
                    int read;
                    while ((read = channel.read(buffer)) > 0) {
                        ((Buffer) buffer).flip();
                        if (debugEnabled) {
                            Log.v("PING", "readed:" + read + " bytes\n" + toHexString(buffer.array(), buffer.limit()));
                        }
                        // Skips the 2-byte length prefix before decoding, matching the prefix that
                        // sendPing writes.
                        byte[] resultBytes = unmaskPacket(buffer, pinger.port.obscureKey, 2);
                        long recvId = parseId(resultBytes);
                        ((Buffer) buffer).clear(); // reset the buffer
                        if (debugEnabled) {
                            Log.v("PING", "Received:" + toHexString(longToBytes(recvId), 8) + " (" + pinger.port.proto + ":" + pinger.port.port + ")");
                        }
                        pinger.recordReply(recvId, System.currentTimeMillis());
                    }
                }
            } else if (channel.isConnectionPending()) { // 在连接 过程中
                // finishConnect returns false while the connect is still in progress, and the
                // channel is simply retried on the next pass. A failed connect throws and lands in
                // the catch.
                if (channel.finishConnect()) {
                    if (debugEnabled) {
                        Log.v("PING", "Connected, local:" + channel.socket().getLocalSocketAddress() + ", remote:" + channel.socket().getRemoteSocketAddress());
                    }
                } else {
                    return true;
                }
            }
            return true;
        } catch (Throwable ex) {
            // Any failure closes the channel and returns false, so runPings cancels its key.
            if (debugEnabled)
                Log.e("PING", channel.socket().getRemoteSocketAddress() + ":" + ex.getMessage());
            closeQuietly(channel);
            return false;
        }
    }

    /**
     * Ignores null, and prints close errors rather than rethrowing them, so cleanup continues over
     * the remaining channels.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Throwable exc) {
            exc.printStackTrace();
        }
    }

    private static void closeSelectorQuietly(Selector c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Throwable exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Timestamps for one ping id; a value of 0 means not yet sent or not yet received.
     */
    private class PingSample {
        public long sentTime = 0L;
        public long receivedTime = 0L;

        public PingSample() {
        }

        /**
         * Returns -1 when there is no positive round trip; for example, an unanswered sample has
         * receivedTime 0 and so gives a negative difference.
         */
        public long getRttMillis() {
            long rtt = receivedTime - sentTime;
            if (rtt <= 0L) {
                return -1L;
            } else {
                return rtt;
            }
        }
    }

    /**
     * Per-port ping state: each id in pendingSends is sent at most once and is marked answered
     * when a matching reply arrives. done is set once the result has been applied.
     */
    private class PortPinger {

        private BeanVpnServer server;
        private BeanPort port;

        // key => ping_id
        private Map<Long, PingSample> pendingSends = new HashMap<>();

        private boolean done;

        // 测试最后的时间
        private long lastSendTime;

        public PortPinger(BeanVpnServer server, BeanPort port, int maxCount) {
            this.server = server;
            this.port = port;
            // Draws random ids until maxCount distinct nonzero ones exist. 0 is skipped because it
            // means "no id" to sendPing and is what parseId returns on failure; a repeated id just
            // replaces its sample.
            while (pendingSends.size() < maxCount) {
                long id = random.nextLong();
                if (id != 0L) {
                    pendingSends.put(id, new PingSample());
                }
            }
        }

        /**
         * Scans in HashMap order, skipping answered samples, and stops at the first unanswered
         * one. An unsent id is returned, while an id still awaiting a reply gives 0. It also
         * returns 0 when every id is answered.
         */
        public long findFreeIdWhenIdle() {
            for (Map.Entry<Long, PingSample> entry : pendingSends.entrySet()) {
                if (entry.getValue().receivedTime > 0L)
                    continue;
                if (entry.getValue().sentTime > 0L) { // 已经发送过，正在等待接收
                    return 0L;
                }
                return entry.getKey(); // this id is never used
            }
            return 0L;
        }

        /**
         * Unlike findFreeIdWhenIdle, ids awaiting a reply are skipped, so any unsent id is
         * returned; 0 means every id has been sent.
         */
        public long findFreeId() {
            for (Map.Entry<Long, PingSample> entry : pendingSends.entrySet()) {
                if (entry.getValue().receivedTime > 0L)
                    continue;
                if (entry.getValue().sentTime > 0L) { // 已经发送过，正在等待接收
                    continue;
                }
                return entry.getKey(); // this id is never used
            }
            return 0L;
        }

        /**
         * Integer percentage of ids answered, rounded down: for example, 3 of 5 gives 60 and 1 of
         * 2 gives 50.
         */
        public int getSuccessPercent() {
            if (pendingSends.size() == 0)
                return 0;
            int receivedCount = 0;
            for (PingSample sample : pendingSends.values()) {
                if (sample.receivedTime > 0)
                    receivedCount++; // 已经接受到，则认为成功
            }
            return receivedCount * 100 / pendingSends.size();
        }

        /**
         * Mean of the positive round trips only, rounded down: for example, 40 and 61 ms give 50.
         * Unanswered samples are excluded rather than counted, and no answers at all give 0.
         */
        public long getAverageRtt() {
            List<Long> rttList = new ArrayList<>();
            long sum = 0L;
            for (PingSample item : pendingSends.values()) {
                long rtt = item.receivedTime - item.sentTime;
                if (rtt > 0L) {
                    rttList.add(rtt);
                    sum += rtt;
                }
            }
            if (rttList.size() == 0)
                return 0L;
            return sum / rttList.size();
        }

        public long getLastSendTime() {
            return this.lastSendTime;
        }

        public void sendPing(SelectableChannel channel, long id) throws IOException {
            if (id == 0L)
                return;
            ByteBuffer buffer = buildPacket(id);
            // The whole packet, head byte included, is masked from index 0 with the port's key.
            if (port.obscureKey != null) {
                xorObscure(buffer, port.obscureKey, 0); // 混淆加密
            }
            // The send time is set before the write, so a failed write still leaves the id marked
            // as sent, and findFreeId will not offer it again.
            pendingSends.get(id).sentTime = System.currentTimeMillis(); // 发送时间记录

            if (debugEnabled)
                Log.v("PING", "Sending:" + toHexString(longToBytes(id), 8) + " (" + port.proto + ":" + port.port + ")");
            if (channel instanceof DatagramChannel) {
                ((DatagramChannel) channel).write(buffer);
            } else if (channel instanceof SocketChannel) {
                // TCP frames carry a 2-byte length prefix, whose second byte holds the packet
                // length of 14.
                ByteBuffer headerBuffer = ByteBuffer.allocate(2);
                headerBuffer.array()[0] = (byte) ((buffer.capacity() << 8) & 0xff);
                headerBuffer.array()[1] = (byte) (buffer.capacity() & 0xff);
                ((SocketChannel) channel).write(headerBuffer);
                ((SocketChannel) channel).write(buffer);
            }
            // Set after the write; processUdp paces its sends from this time.
            lastSendTime = System.currentTimeMillis();
        }

        public void recordReply(long pingId, long receivedTime) {
            // Replies with unknown ids, including the 0 from parseId failures, are ignored, and a
            // repeated reply keeps the first receive time.
            PingSample pingState = pendingSends.get(pingId);
            if (pingState != null && pingState.receivedTime == 0L) {
                pingState.receivedTime = receivedTime;
            }
        }

        /**
         * True only when every id has a receive time.
         */
        public boolean isAllReplied() {
            for (PingSample pingState : pendingSends.values()) {
                if (pingState.receivedTime == 0)
                    return false;
            }
            return true;
        }

        /**
         * Prints each sample's round trip (-1 if unanswered), then the loss as 100 minus the
         * success percent, and the average round trip.
         */
        public void logStats(String proto) {
            if (!debugEnabled)
                return;
            StatLogger.verbose("PING", proto + " Port " + port);
            for (PingSample pingState : pendingSends.values()) {
                StatLogger.verbose("PING", "  " + pingState.getRttMillis() + "ms");
            }
            StatLogger.verbose("PING", "  lost: " + (100 - getSuccessPercent()) + "%, ping:" + getAverageRtt() + "ms");
        }
    }
}
