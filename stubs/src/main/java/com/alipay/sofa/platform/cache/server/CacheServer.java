/* Stand-in for a cache data-center server, the outside server that TDBMServer talks to, which
   cannot be had. It listens on loopback and speaks that protocol: a request is id (8 bytes),
   length (4), CRC (4) and a body of command (1), key length (1), data length (4), area (1),
   expire (4), key and data; the reply carries id + 1, its length, the CRC of its payload and the
   payload. Numbers are big-endian; the CRC is the table CRC-32 started at 0 with no final xor.
   Values are kept per area in memory, with expiry in seconds (0 = never). */
package com.alipay.sofa.platform.cache.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CacheServer {

    public static final int  TOTAL_AREA = 17;

    private static final int OK         = 0;
    private static final int NOT_FOUND  = -1;

    /** status counters of an area, in the order the client reports them */
    private static final int ITEMS = 0, DATA_SIZE = 1, GETS = 2, HITS = 3, PUTS = 4, REMOVES = 5,
            EXPIRED = 6, AREA_REMOVES = 7;

    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
            CRC_TABLE[i] = crc;
        }
    }

    private static class Item {
        byte[] key;
        byte[] data;
        long   expireAt;
    }

    private final ServerSocket                            serverSocket;
    private final List<Socket>                            clients = new CopyOnWriteArrayList<Socket>();
    private final Map<Integer, Map<ByteBuffer, Item>>     areas   = new HashMap<Integer, Map<ByteBuffer, Item>>();
    private final Map<Integer, int[]>                     stats   = new HashMap<Integer, int[]>();
    private Thread                                        acceptor;
    private volatile boolean                              stopped;

    /**
     * Binds to the loopback address; port 0 takes a free port.
     */
    public CacheServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public String getHost() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        acceptor = new Thread("CacheServer-" + getPort()) {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        if (stopped) {
                            // accepted while stop() was closing the listener
                            socket.close();
                            return;
                        }
                        clients.add(socket);
                        Thread worker = new Thread("CacheServer-" + getPort() + "-conn") {
                            public void run() {
                                serve(socket);
                            }
                        };
                        worker.setDaemon(true);
                        worker.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Stops listening and drops every connection, as a server going down does.
     */
    public void stop() throws IOException, InterruptedException {
        stopped = true;
        serverSocket.close();
        acceptor.join();
        for (Socket socket : clients) {
            socket.close();
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            Map<Integer, Integer> keyListPos = new HashMap<Integer, Integer>();
            while (true) {
                long id = in.readLong();
                int len = in.readInt();
                int crc = in.readInt();
                byte[] body = new byte[len];
                in.readFully(body);
                if (crc(body) != crc) {
                    break;
                }
                ByteBuffer request = ByteBuffer.wrap(body);
                int cmd = request.get();
                byte[] key = new byte[request.get() & 0xff];
                int dataLen = request.getInt();
                int area = request.get();
                int expire = request.getInt();
                request.get(key);
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                DataOutputStream reply = new DataOutputStream(payload);
                synchronized (this) {
                    switch (cmd) {
                        case 1:
                            byte[] data = new byte[request.remaining()];
                            request.get(data);
                            reply.writeInt(put(area, key, data, expire));
                            break;
                        case 2:
                            List<byte[]> keys = new ArrayList<byte[]>();
                            keys.add(key);
                            while (request.remaining() >= 4) {
                                byte[] next = new byte[request.getInt()];
                                request.get(next);
                                keys.add(next);
                            }
                            get(area, keys, expire, reply);
                            break;
                        case 3:
                            boolean removed = area(area).remove(ByteBuffer.wrap(key)) != null;
                            stats(area)[REMOVES]++;
                            reply.writeInt(removed ? OK : NOT_FOUND);
                            break;
                        case 4:
                            area(area).clear();
                            stats(area)[AREA_REMOVES]++;
                            reply.writeInt(OK);
                            break;
                        case 5:
                            int from = expire == 0 || !keyListPos.containsKey(area) ? 0 : keyListPos
                                .get(area);
                            keyListPos.put(area, keyList(area, from, dataLen, reply));
                            break;
                        case 6:
                            status(area, reply);
                            break;
                        case 7:
                            reply.writeInt(OK);
                            break;
                        default:
                            reply.writeInt(NOT_FOUND);
                    }
                }
                byte[] bytes = payload.toByteArray();
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                DataOutputStream header = new DataOutputStream(packet);
                header.writeLong(id + 1);
                header.writeInt(bytes.length);
                header.writeInt(crc(bytes));
                header.write(bytes);
                out.write(packet.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection, or stop() did
        } finally {
            clients.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private int put(int area, byte[] key, byte[] data, int expire) {
        Item item = new Item();
        item.key = key;
        item.data = data;
        item.expireAt = expire > 0 ? System.currentTimeMillis() + expire * 1000L : 0;
        area(area).put(ByteBuffer.wrap(key), item);
        stats(area)[PUTS]++;
        return OK;
    }

    /**
     * Replies with the pairs of the keys found; a positive expire renews them.
     */
    private void get(int area, List<byte[]> keys, int expire, DataOutputStream reply)
                                                                                    throws IOException {
        List<Item> found = new ArrayList<Item>();
        for (byte[] key : keys) {
            stats(area)[GETS]++;
            Item item = live(area, key);
            if (item != null) {
                stats(area)[HITS]++;
                if (expire > 0) {
                    item.expireAt = System.currentTimeMillis() + expire * 1000L;
                }
                found.add(item);
            }
        }
        reply.writeInt(found.size());
        for (Item item : found) {
            reply.writeInt(item.key.length);
            reply.write(item.key);
            reply.writeInt(item.data.length);
            reply.write(item.data);
        }
    }

    /**
     * Replies with up to pageSize keys from position from, and returns the next position.
     */
    private int keyList(int area, int from, int pageSize, DataOutputStream reply)
                                                                                throws IOException {
        List<ByteBuffer> keys = new ArrayList<ByteBuffer>(area(area).keySet());
        int to = Math.min(keys.size(), from + pageSize);
        reply.writeInt(to < keys.size() ? 1 : 0);
        reply.writeInt(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            byte[] key = keys.get(i).array();
            reply.writeInt(key.length);
            reply.write(key);
        }
        return to;
    }

    private void status(int area, DataOutputStream reply) throws IOException {
        int[] counters = stats(area);
        counters[ITEMS] = 0;
        counters[DATA_SIZE] = 0;
        for (Item item : area(area).values()) {
            counters[ITEMS]++;
            counters[DATA_SIZE] += item.data.length;
        }
        reply.writeInt(TOTAL_AREA);
        for (int counter : counters) {
            reply.writeInt(counter);
        }
    }

    private Item live(int area, byte[] key) {
        Item item = area(area).get(ByteBuffer.wrap(key));
        if (item != null && item.expireAt > 0 && item.expireAt <= System.currentTimeMillis()) {
            area(area).remove(ByteBuffer.wrap(key));
            stats(area)[EXPIRED]++;
            return null;
        }
        return item;
    }

    private Map<ByteBuffer, Item> area(int area) {
        Map<ByteBuffer, Item> items = areas.get(area);
        if (items == null) {
            items = new LinkedHashMap<ByteBuffer, Item>();
            areas.put(area, items);
        }
        return items;
    }

    private int[] stats(int area) {
        int[] counters = stats.get(area);
        if (counters == null) {
            counters = new int[8];
            stats.put(area, counters);
        }
        return counters;
    }

    private static int crc(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc = (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff];
        }
        return crc;
    }
}
