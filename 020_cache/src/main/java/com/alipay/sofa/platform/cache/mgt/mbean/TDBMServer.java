/*
 * Client for one cache server over a single TCP connection, which can also be exposed through the
 * platform MBean server. Each operation connects lazily with open() when no connection is up,
 * writes one request packet to the shared output stream under a lock on that stream, and then
 * builds a receive packet that reads the reply from the shared input stream using the request's
 * id. open() connects on a separate daemon thread with a join timeout, and it rate-limits repeated
 * failures with a counter and a time window. On an IOException or InterruptedException, each
 * operation except ping() closes the connection, so the next call reconnects, and rethrows the
 * error as a TDBMBaseException.
 */
package com.alipay.sofa.platform.cache.mgt.mbean;

import com.alipay.sofa.platform.cache.TDBMConst;
import com.alipay.sofa.platform.cache.data.Convertor;
import com.alipay.sofa.platform.cache.data.GetReceivePacket;
import com.alipay.sofa.platform.cache.data.GetSendPacket;
import com.alipay.sofa.platform.cache.data.KeyListReceivePacket;
import com.alipay.sofa.platform.cache.data.Pair;
import com.alipay.sofa.platform.cache.data.PutReceivePacket;
import com.alipay.sofa.platform.cache.data.PutSendPacket;
import com.alipay.sofa.platform.cache.data.StatusReceivePacket;
import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.exception.TDBMDataSendingException;
import com.alipay.sofa.platform.cache.monitor.SDBMStatus;
import com.alipay.sofa.platform.cache.performance.statistics.Profiler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class TDBMServer implements TDBMServerMBean {

    private static final Logger      logger                         = Logger
                                                                        .getLogger(TDBMServer.class);

    /**
     * Connection target, read by SocketThread when it creates the socket.
     */
    private String                   host;

    private int                      port;

    /**
     * The socket and its streams are assigned only by SocketThread after a successful connect;
     * close() clears the socket but leaves the stream fields as they are.
     */
    private Socket                   socket;

    private InputStream              ins;

    private OutputStream             ops;

    /**
     * True only after SocketThread has published a connected socket, and false after close();
     * every operation checks it both before and after calling open().
     */
    private boolean                  initialized;

    /**
     * Time of the last connection attempt, used by open() to decide when the failure counter is
     * reset.
     */
    private long                     lastConnectionTime;

    /**
     * Number of connection attempts since the last success or reset; open() stops trying once it
     * exceeds TDBMConst.MAX_FAILED_COUNT.
     */
    private int                      failedCount;

    /**
     * Divisor used by getArea to map a key's hash code to an area number.
     */
    private int                      maxArea                        = TDBMConst.DEFAULT_MAX_AREA;

    private boolean                  showDebugOpenFailed            = false;

    /**
     * Passed to every send and receive packet to convert keys and values to and from bytes.
     */
    private Convertor                convertor;

    /**
     * Debug flags that gate and shape the log line written by removeObject.
     */
    private boolean                  showDebugRemoveObject          = false;

    private boolean                  showDebugKey                   = false;

    private boolean                  showDebugData                  = false;

    private boolean                  showDebugRemoveObjectResult    = false;

    /**
     * Static, so request ids come from one sequence shared by all instances in the JVM.
     */
    private static long              id                             = 0;

    /**
     * Static area number used only for ping packets.
     */
    private static int               area                           = 0;
    /**
     * Set once when the class loads, so every instance reports the same value.
     */
    private static long              serverId                       = System.currentTimeMillis();

    public long getServerId() {
        return serverId;
    }

    /**
     * 发包中的id
     * 
     * @return long
     */
    private static synchronized long getNextId() {
        if (id == Long.MAX_VALUE) {
            id = 0;
        }
        return id++;
    }

    public int getArea(Object key) {
        // The remainder is taken before Math.abs, so it lies within -(maxArea-1) to maxArea-1 and
        // the result is always below maxArea. Example with maxArea 5: a hash code of -7 gives -7 %
        // 5 = -2, which becomes area 2.
        return Math.abs(key.hashCode() % maxArea);
    }

    /**
     * the class construction of TDBMServer.
     * 
     * @param host TDBMServer address.
     * @param port TDBMServer port.
     */
    public TDBMServer(String host, int port, Convertor convertor) {
        this(host, port, false, convertor);
    }

    /**
     * Only records state and does not connect; the first operation opens the connection. When
     * registerSelf is true, the instance is also registered as an MBean under a name built from
     * the host.
     */
    public TDBMServer(String host, int port, boolean registerSelf, Convertor convertor) {
        this.host = host;
        this.port = port;
        this.initialized = false;
        this.lastConnectionTime = 0;
        this.failedCount = 0;
        this.convertor = convertor;
        if (registerSelf) {
            registerSelf(host);
        }
    }

    /**
     * Skips registration when the name is already taken, and ignores every registration exception,
     * so construction never fails because of JMX.
     */
    private void registerSelf(String host) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName objectName = new ObjectName("TDBM:name=TDBMServer,host=" + host);
            if (!mbs.isRegistered(objectName)) {
                try {
                    mbs.registerMBean(this, objectName);
                } catch (NotCompliantMBeanException ex) {
                } catch (InstanceAlreadyExistsException e) {
                    //ignore
                } catch (MBeanRegistrationException e) {
                    //ignore
                }
            }
        } catch (MalformedObjectNameException e) {
            logger.error(e, e);
        }
    }

    /**
     * socket thread.
     */
    private class SocketThread extends Thread {

        /**
         * Holds the connect failure, which open() rethrows after join returns.
         */
        public IOException exception = null;

        /**
         * Set by open() while holding this thread's lock once the join times out; run() checks it
         * under the same lock.
         */
        public boolean     abandoned = false;

        public SocketThread() {
        }

        public void run() {
            try {
                Socket s = new Socket(TDBMServer.this.host, TDBMServer.this.port);
                // Reads on the input stream block at most 5 seconds before throwing
                // SocketTimeoutException, which is an IOException.
                s.setSoTimeout(5000); //5 seconds for the so timeout
                s.setKeepAlive(true);
                s.setTcpNoDelay(true);
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                // Checking abandoned and publishing the socket under the same lock open() uses
                // means a connection that finishes after open() gave up is closed rather than
                // installed.
                synchronized (this) {
                    if (this.abandoned) {
                        s.close();
                        return;
                    }
                    TDBMServer.this.socket = s;
                    TDBMServer.this.ins = in;
                    TDBMServer.this.ops = out;
                    TDBMServer.this.initialized = true;
                }
            } catch (IOException e) {
                this.exception = e;
            }
        }

    }

    /**
     * Create socket with TDBMServer.
     */
    @SuppressWarnings("static-access")
    public void open() throws IOException, InterruptedException {

        long startOpenTime = System.currentTimeMillis();

        // An attempt older than the reconnect window clears the failure count, so a server that
        // has been down for a while is retried again.
        if (this.lastConnectionTime < startOpenTime - TDBMConst.RE_CONNECT_MILL) {
            this.failedCount = 0;
        }

        if (this.failedCount > TDBMConst.MAX_FAILED_COUNT) {
            if (logger.isDebugEnabled() && this.showDebugOpenFailed) {
                logger.debug("fail_count>50 return");
            }
            return;
        }

        // The attempt is counted before connecting; a successful connect resets the count to 0 at
        // the end of this method.
        this.failedCount++;
        this.lastConnectionTime = System.currentTimeMillis();
        SocketThread task = new SocketThread();
        task.setDaemon(true);
        task.start();
        // Waits at most TDBM_SERVER_CONNENT_TIMEOUT milliseconds. If the thread is still running,
        // the attempt is abandoned and InterruptedException is thrown, which the calling operation
        // turns into a TDBMBaseException.
        task.join(TDBMConst.TDBM_SERVER_CONNENT_TIMEOUT);
        if (task.isAlive()) {
            synchronized (task) {
                task.abandoned = true;
            }
            task.interrupt();
            throw new InterruptedException();
        }
        // Read only after join, when the thread has finished, so the exception it recorded is
        // visible here.
        if (task.exception != null) {
            throw task.exception;
        }

        if (logger.isInfoEnabled()) {
            long intervalTime = (System.currentTimeMillis() - startOpenTime);
            logger.info(new StringBuilder().append("method=openConnect,time=")
                .append(Long.toString((intervalTime))).append(",isSucceed=true").toString());
        }
        this.failedCount = 0;
    }

    /**
     * Close connection.
     */
    public void close() {
        if (this.socket != null) {
            try {
                this.ins.close();
                this.ops.flush();
                this.socket.close();
            } catch (IOException e) {
                //ignore
            }
        }
        this.socket = null;
        this.initialized = false;
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.alipay.sofa.platform.cache.mgt.mbean.TDBMServerMBean#ping()
     */
    public boolean ping() {
        try {
            if (!this.initialized) {
                open();
            }
            if (!this.initialized) {
                return false;
            }

            PutSendPacket sender = new PutSendPacket(getNextId(), new byte[0], new byte[0],
                TDBMConst.CMD_PING, area, 0, this.convertor);
            // Every operation writes under a lock on ops, so request bytes from concurrent callers
            // are not interleaved on the stream.
            synchronized (ops) {
                this.ops.write(sender.toBytes()); //sending to server
                this.ops.flush();
            }

            PutReceivePacket receiver = new PutReceivePacket(ins, sender.getId(), this.convertor);
            if (receiver.getResult() == 0) {
                return true;
            } else {
                return false;
            }

        } catch (InterruptedException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (TDBMBaseException e) {
            return false;
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.alipay.sofa.platform.cache.mgt.mbean.TDBMServerMBean#putObject(java.lang.Object,
     *      java.lang.Object)
     */
    public TDBMReturn putObject(Object key, Object data) throws TDBMBaseException {
        // Uses expire 0 and the area derived from the key's hash code.
        return putObject(key, data, 0, getArea(key));
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.alipay.sofa.platform.cache.mgt.mbean.TDBMServerMBean#putObject(java.lang.Object,
     *      java.lang.Object, int, int)
     */
    public TDBMReturn putObject(Object key, Object data, int expire, int area)
                                                                              throws TDBMBaseException {

        Profiler.enter("putObject");
        try {
            TDBMReturn tdbmReturn = new TDBMReturn();
            if (!this.initialized) {
                open();
            }
            if (!this.initialized) {
                if (logger.isDebugEnabled()) {
                    logger.debug("PutObject: init error!");
                }
                tdbmReturn.setSucceed(false);
                return tdbmReturn;
            }

            // operation type 1: put
            PutSendPacket sender = new PutSendPacket(getNextId(), key, data, TDBMConst.CMD_ADD, area,
                expire, this.convertor);
            byte[] senderData = sender.toBytes();
            synchronized (ops) {
                this.ops.write(senderData); //sending to server
                this.ops.flush();
            }
            PutReceivePacket receiver = new PutReceivePacket(ins, sender.getId(), this.convertor);
            // A non-zero result is logged at error level with the key, and it is still returned as
            // a failure rather than thrown.
            if (receiver.getResult() != 0) {
                StringBuffer debugInfo = new StringBuffer();
                debugInfo.append("PutObject:");
                debugInfo.append(new StringBuilder().append("\t key:").append(key).toString());
                debugInfo.append(new StringBuilder().append("\t result:")
                    .append(receiver.getResult()).toString());
                logger.error(debugInfo.toString());
            }
            tdbmReturn.setSerializedLen(senderData.length);
            tdbmReturn.setSucceed(receiver.getResult() == 0);
            return tdbmReturn;
        } catch (IOException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        } catch (InterruptedException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        } finally {
            Profiler.release();
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see
     * com.alipay.sofa.platform.cache.mgt.mbean.TDBMServerMBean#getObject(java.lang.Object, int)
     */
    public Object getObject(Object key, int expired) throws TDBMBaseException {
        // Derives the area from the key's hash code, so the get reaches the same area as a put
        // made with the two-argument putObject.
        return getObject(key, getArea(key), expired);
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.alipay.sofa.platform.cache.mgt.mbean.TDBMServerMBean#getObject(java.lang.Object, int, int)
     */
    public Object getObject(Object key, int area, int expired) throws TDBMBaseException {
        Profiler.enter("getObject");
        try {
            if (!this.initialized) {
                if (logger.isDebugEnabled()) {
                    logger.debug("1st initialized,open().");
                }
                open();
            }
            if (!this.initialized) {
                if (logger.isDebugEnabled()) {
                    logger.debug("2nd initialized failed.");
                }
                return null;
            }

            // operation type 2: get
            GetSendPacket sender = new GetSendPacket(getNextId(), key, TDBMConst.CMD_RETRIEVE, area,
                expired, this.convertor);
            synchronized (ops) {
                this.ops.write(sender.toBytes()); //sending to server
                this.ops.flush();
            }
            GetReceivePacket rec = new GetReceivePacket(ins, sender.getId(), this.convertor);
            List resList = rec.getResult();
            if (resList == null) {
                return null;
            }
            if (resList.size() == 0) {
                return null;
            }

            return ((Pair) resList.get(0)).getValue();
        } catch (IOException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        } catch (InterruptedException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        } finally {
            Profiler.release();
        }

    }

    /**
     * (non-Javadoc)
     * 
     * @see com.alipay.sofa.platform.cache.mgt.mbean.TDBMServerMBean#getObjectList(java.util.List, int)
     */
    public List<Pair> getObjectList(List keyList, int area) throws TDBMBaseException {
        // The key list is validated before any connection is attempted, and a null or empty list
        // throws TDBMDataSendingException.
        if (keyList == null) {
            throw new TDBMDataSendingException("key list in getObject() can not be null.");
        }
        if (keyList.size() == 0) {
            throw new TDBMDataSendingException("key list in getObject() can not be empty.");
        }

        // An area of -1 means the area is taken from the first key's hash code; the other keys are
        // sent to that same area.
        if (area == -1) {
            area = getArea(keyList.get(0));
        }

        try {
            if (!this.initialized) {
                open();
            }
            if (!this.initialized) {
                return null;
            }

            GetSendPacket sender = new GetSendPacket(keyList, getNextId(),
                TDBMConst.CMD_RETRIEVE, area, this.convertor);
            synchronized (ops) {
                if (logger.isDebugEnabled()) {
                    logger.debug(sender.toBytes());
                }
                this.ops.write(sender.toBytes()); //sending to server
                this.ops.flush();
            }
            GetReceivePacket rec = new GetReceivePacket(ins, sender.getId(), this.convertor);
            // Returns the reply's pair list as is, so it may contain fewer pairs than there were
            // keys requested.
            return rec.getResult();
        } catch (IOException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        } catch (InterruptedException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        }

    }

    /**
     * (non-Javadoc)
     * 
     * @see
     * com.alipay.sofa.platform.cache.mgt.mbean.TDBMServerMBean#removeObject(java.lang.Object)
     */
    public boolean removeObject(Object key) throws TDBMBaseException {
        Profiler.enter("removeObject");
        try {
            // The area always comes from the key's hash code, so this matches only entries stored
            // under that derived area.
            int area = getArea(key);
            if (!this.initialized) {
                open();
            }
            if (!this.initialized) {
                return false;
            }

            // operation type 3: remove
            GetSendPacket sender = new GetSendPacket(getNextId(), key, TDBMConst.CMD_REMOVE, area,
                this.convertor);
            byte[] bytes = sender.toBytes();
            synchronized (ops) {
                this.ops.write(bytes); //sending to server
                this.ops.flush();
            }
            PutReceivePacket rec = new PutReceivePacket(ins, sender.getId(), this.convertor);

            int res = rec.getResult();
            // Logging needs debug level and showDebugRemoveObject. The key and the result are each
            // appended only when their own flag is set.
            if (logger.isDebugEnabled() && showDebugRemoveObject == true) {
                StringBuffer debugInfo = new StringBuffer();
                debugInfo.append("RemoveObject:");
                if (showDebugKey) {
                    debugInfo.append(new StringBuilder().append("\t key:").append(key).toString());
                }
                if (showDebugRemoveObjectResult) {
                    debugInfo.append(new StringBuilder().append("\t res:").append(res).toString());
                }
                logger.debug(debugInfo.toString());
            }
            return res == 0;
        } catch (IOException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        } catch (InterruptedException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        } finally {
            Profiler.release();
        }
    }

    /**
     * Sends an empty key with the remove-area command. The reply is parsed as a put reply, and a
     * result of 0 means success.
     */
    public boolean removeArea(int area) throws TDBMBaseException {
        try {
            if (!this.initialized) {
                open();
            }
            if (!this.initialized) {
                return false;
            }

            // operation type 4: remove area
            GetSendPacket sender = new GetSendPacket(getNextId(), new byte[0],
                TDBMConst.CMD_REMOVE_AREA, area, this.convertor);
            byte[] bytes = sender.toBytes();
            synchronized (ops) {
                this.ops.write(bytes); //sending to server
                this.ops.flush();
            }
            PutReceivePacket rec = new PutReceivePacket(ins, sender.getId(), this.convertor);
            int res = rec.getResult();
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder().append("remove Area :").append(area)
                    .append("\t res:").append(res).toString());
            }
            return res == 0;
        } catch (IOException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        } catch (InterruptedException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        }

    }

    public boolean removeAllArea() throws TDBMBaseException {
        try {
            if (!this.initialized) {
                open();
            }
            if (!this.initialized) {
                return false;
            }
            // The status of area 0 supplies the total number of areas, and areas 0 to total-1 are
            // then cleared one by one.
            SDBMStatus status = getStatus(0);
            boolean res = true;
            res = res && removeArea(0);
            for (int area = 1; area < status.getTotalArea(); area++) {
                // Because of the short-circuiting &&, the first failure stops later requests. With
                // 3 areas, if area 1 returns false, area 2 is never sent and the method returns
                // false.
                res = res && removeArea(area);
            }
            return res;
        } catch (IOException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        } catch (InterruptedException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        }

    }

    /**
     * (non-Javadoc)
     * 
     * @see com.alipay.sofa.platform.cache.mgt.mbean.TDBMServerMBean#getStatus(int)
     */
    public SDBMStatus getStatus(int area) throws TDBMBaseException {
        List<Pair> list = new ArrayList<Pair>();
        try {
            if (!this.initialized) {
                open();
            }
            if (!this.initialized) {
                throw new TDBMBaseException("can not initialized cache server host:" + this.host
                                            + "\t port:" + this.port);
            }

            // operation type 6: status
            GetSendPacket sender = new GetSendPacket(getNextId(), new byte[0],
                TDBMConst.CMD_STATUS, area, this.convertor);
            byte[] bytes = sender.toBytes();
            synchronized (ops) {
                this.ops.write(bytes); //sending to server
                this.ops.flush();
            }
            // The area is passed to the receive packet as well as to the request.
            StatusReceivePacket rec = new StatusReceivePacket(ins, sender.getId(), area,
                this.convertor);
            SDBMStatus status = rec.getResult();
            if (logger.isDebugEnabled()) {
                logger.debug("getStatus :");
            }
            return status;
        } catch (IOException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        } catch (InterruptedException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.alipay.sofa.platform.cache.mgt.mbean.TDBMServerMBean#getKeyList(int)
     */
    public List<Pair> getKeyList(int area) throws TDBMBaseException {
        try {
            if (!this.initialized) {
                open();
            }
            if (!this.initialized) {
                throw new TDBMBaseException("can not initialized cache server host:" + this.host
                                            + "\t port:" + this.port);
            }
            // The first request starts at position 0; later requests send -1 instead of an offset.
            int pos = 0;
            List res = new ArrayList();
            while (true) {
                // operation type 5: key list, at most 100 keys per request
                GetSendPacket sender = new GetSendPacket(getNextId(), TDBMConst.CMD_LISTKEY, 100, area,
                    pos, this.convertor);
                byte[] bytes = sender.toBytes();
                synchronized (ops) {
                    this.ops.write(bytes); //sending to server
                    this.ops.flush();
                }
                KeyListReceivePacket rec = new KeyListReceivePacket(ins, sender.getId(), area,
                    this.convertor);
                List keyList = rec.getResult();
                for (Object o : keyList) {
                    res.add(o);
                }
                if (!rec.hasNext()) {
                    break;
                }

                pos = -1;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("keyList :");
            }
            return res;
        } catch (IOException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        } catch (InterruptedException e) {
            close();
            this.initialized = false;
            throw new TDBMBaseException(e);
        }
    }

    /**
     * toString()
     */
    @Override
    public String toString() {
        // For example, host "localhost" and port 8080 produce "HOST:localhost:8080".
        return new StringBuilder().append("HOST:").append(this.host).append(":").append(this.port)
            .toString();
    }

    /**
     * Delegates to ping(), so each call may try to connect and always costs a round trip to the
     * server.
     */
    public boolean isAlive() {
        return ping();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * The status of area 0 is marked to show the title and gives the area count. A failure on a
     * later area is logged and that area is left out, while a failure on area 0 returns an empty
     * list.
     */
    public List<SDBMStatus> showAllStatus() {
        try {
            List<SDBMStatus> list = new ArrayList<SDBMStatus>();
            SDBMStatus status = getStatus(0);
            status.setShowTitle(true);
            list.add(status);
            for (int i = 1; i < status.getTotalArea(); i++) {
                try {
                    status = getStatus(i);
                    list.add(status);
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            return list;
        } catch (TDBMBaseException e) {
            logger.warn(e, e);
            return new ArrayList<SDBMStatus>(0);
        }
    }

    /**
     * Follows the same steps as showAllStatus but collects each status as a string. Areas whose
     * status fails are left out, and an empty list is returned when area 0 fails.
     */
    public List<String> statusInfo() {
        List<String> res = new ArrayList<String>();
        try {
            SDBMStatus status = getStatus(0);
            status.setShowTitle(true);
            res.add(status.toString());
            for (int i = 1; i < status.getTotalArea(); i++) {
                try {
                    status = getStatus(i);
                    res.add(status.toString());
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            return res;
        } catch (TDBMBaseException e) {
            logger.warn(e, e);
            return new ArrayList<String>(0);
        }
    }

}
