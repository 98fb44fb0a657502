/*
 * Serves configuration text by group name over a plain TCP socket. run() takes one connection at a
 * time, reads a Packet with the shared Convertor and parses its payload as a command int, a length
 * int and the group-name bytes. If the command is GROUP_CMD and the group is known, it writes back
 * a Packet holding that group's configuration and the request id plus one. The group map is shared
 * with the MBean methods; addGroup, initGroupMap and the lookup in response lock on this instance.
 * Before the thread runs, server must be set, either by startUp() or by the two-argument
 * constructor.
 */
package com.alipay.sofa.platform.cache.mgt.mbean;

import com.alipay.sofa.platform.cache.TDBMConst;
import com.alipay.sofa.platform.cache.data.Convertor;
import com.alipay.sofa.platform.cache.data.Packet;
import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.exception.TDBMDataReceivingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Configure Server,按组名向客户端提供该组对应的配置文字信息.
 */
public class ConfigServer extends Thread implements ConfigServerMBean {
    /**
     * Only requests carrying this command get a reply; every other command is dropped without an
     * answer.
     */
    private static final int GROUP_CMD = 1001;
    private static final Logger logger = Logger.getLogger(ConfigServer.class);
    ServerSocket server = null;
    Map<String, String> groupMap = null;
    private Convertor convertor;
    public static final int DEFAULT_CONFIG_SERVER_PORT = 5189;

    public void initGroupMap(String fileName) {
    }
    
    /**
     * Writes into whatever map initGroupMap last installed, so a caller-supplied map is changed in
     * place.
     */
    public synchronized void addGroup(String group, String config) {
        groupMap.put(group, config);
    }
    
    /**
     * Keeps the caller's map by reference rather than copying it, so later changes on either side
     * are seen by both.
     */
    public synchronized void initGroupMap(Map<String, String> newGroupMap) {
        this.groupMap = newGroupMap;
    }

    public ConfigServer(Convertor convertor) {
        this(null, convertor);
    }
    
    public ConfigServer(ServerSocket server, Convertor convertor) {
        this.convertor = convertor;
        this.server = server;
        groupMap = new HashMap<String, String>();
        groupMap.put("group1", System.getProperty("tdbm.config.group1", "127.0.0.1:5188"));
    }

    /**
     * GroupName和该Group对应的机器的Map,每个MapEntry内容如下.<br>
     * Key=GroupName<br>
     * Value=IP1:PORT,IP2:PORT,......<br>
     * @return 如上文描述的Map
     */
    public Set<Map.Entry<String, String>> getEntryList() {
        // Returns the live entry set of the current map, not a snapshot, and does not take the
        // lock.
        return groupMap.entrySet();
    }

    /**
     * Nothing in this class sets this, so showDebugInfo prints nothing while it stays false.
     */
    private boolean showInputArg = false;
    /**
     * Runs before the name buffer is allocated; 1 or less is rejected too, e.g. a length of 0, 1
     * or a negative value from a corrupt packet throws.
     */
    private void checkLen(int len) throws TDBMDataReceivingException {
        if (len <= 1 || len > TDBMConst.RECEIVED_DATA_MAX_LEN) {
            throw new TDBMDataReceivingException("len:" + len
                                               + " is len than " + 1
                                               + " or more than "
                                               + TDBMConst.RECEIVED_DATA_MAX_LEN);
        }
    }
    public void run() {
        try {
            logger.info("listening on "
                        + server.getLocalSocketAddress().toString()
                        + ":" + server.getLocalPort());
            // Connections are served strictly one after another on this thread, so a slow client
            // holds up the rest.
            while (true) {
                Socket connection = server.accept();
                // A failure while reading, parsing or replying is logged and ends only this
                // connection; the finally always closes the socket.
                try {
                    InputStream in = connection.getInputStream();
                    Packet header = new Packet(in, convertor);
                    ConfigPacket configPacket = new ConfigPacket(header);
                    response(connection, configPacket);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(e, e);
                } finally {
                    try {
                        connection.close();
                    } catch (IOException e) {
                        logger.error(e, e);
                    }
                }
            }
        } catch (IOException e) {
            // An accept() failure ends the loop and with it the thread.
            e.printStackTrace();
            logger.error(e, e);
            return;
        }
    }

    private void response(Socket connection, ConfigPacket cfgPacket)
                                                                    throws IOException {
        // For a wrong command or a blank name nothing is written, and run() then closes the
        // socket, so the client gets a closed connection with no reply.
        if ((cfgPacket.getCmd() != GROUP_CMD)
            || (StringUtils.isBlank(cfgPacket.getGroupName()))) {
            return;
        }
        OutputStream os = connection.getOutputStream();
        Object group = cfgPacket.getGroupName();
        if (group == null) {
            return;
        }
        String groupCfg;
        // The lock keeps this lookup from interleaving with addGroup or initGroupMap.
        synchronized (this) {
            groupCfg = groupMap.get((String) group);
        }
        // An unknown group also gets no reply.
        if (groupCfg != null) {
            // The reply id is the request id plus one, e.g. request 41 is answered with 42; the
            // payload is the config text in the platform default charset.
            Packet header = new Packet(groupCfg.getBytes(), cfgPacket
                .getHeader().getId() + 1, convertor);
            byte[] bytes = header.getBytes();
            synchronized (os) {
                os.write(bytes);
                os.flush();
            }
            os.close();
        }
    }

    /**
     * Parses a request payload laid out as a 4-byte command, a 4-byte name length, then that many
     * name bytes, with the ints decoded by the shared Convertor.
     */
    private class ConfigPacket {
        int groupNameLen = -1;
        int cmd = -1;
        String groupName = null;
        Packet header = null;

        public ConfigPacket(Packet header) throws TDBMBaseException {
            this.header = header;
            byte[] data = header.getData();
            int pos = 0;
            cmd = ConfigServer.this.convertor.toInt(data, 0);
            pos += 4;
            groupNameLen = ConfigServer.this.convertor.toInt(data, pos);
            // A length that passes this check but exceeds the remaining payload still makes
            // arraycopy throw, and run() logs that.
            ConfigServer.this.checkLen(groupNameLen);
            pos += 4;
            byte[] content = new byte[groupNameLen];
            System.arraycopy(data, pos, content, 0, content.length);
            // Decoded with the platform default charset.
            groupName = new String(content);
            showDebugInfo(header, cmd, groupName, groupNameLen);
        }
        public int getCmd() {
            return cmd;
        }
        public String getGroupName() {
            return groupName;
        }
        public int getGroupNameLen() {
            return groupNameLen;
        }
        public Packet getHeader() {
            return header;
        }
    }

    /**
     * Logs at info level, but only when debug logging is enabled and showInputArg is true.
     */
    private void showDebugInfo(Packet packet, int cmd, String groupName,
                               int groupNameLen) {
        if (logger.isDebugEnabled()) {
            if (showInputArg) {
                logger.info("cmd:" + cmd);
                logger.info("groupNameLen:" + groupNameLen);
                logger.info("groupName:" + groupName);
                logger.info("id:" + packet.getId());
                logger.info("len:" + packet.getLen());
                logger.info("crc:" + packet.getCrc());
            }
        }
    }
    
    /**
     * Binds port 5189 on all interfaces, replaces the convertor, and runs the loop as a daemon
     * thread that does not keep the JVM alive; call it at most once, since Thread.start() throws
     * on a second call.
     */
    public void startUp(Convertor convertor) throws IOException {
        this.server = new ServerSocket(DEFAULT_CONFIG_SERVER_PORT);
        this.convertor = convertor;
        setDaemon(true);
        start();
    }

    public static void main(String[] args) throws Exception {
    }

}
