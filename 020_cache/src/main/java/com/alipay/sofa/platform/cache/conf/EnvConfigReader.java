/*
 * Fetches the cache server list for one group from a config server over a short-lived TCP
 * connection. read sends a request packet and decodes the reply as text. getConfig turns that text
 * into TDBMServerConfig entries through EnvParameterParser. The success flag records whether the
 * latest read finished normally, and the constructor's ip and port are the defaults used by
 * getConfig().
 */
package com.alipay.sofa.platform.cache.conf;

import com.alipay.sofa.platform.cache.data.Convertor;
import com.alipay.sofa.platform.cache.data.Packet;
import com.alipay.sofa.platform.cache.exception.TDBMDataReceivingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * EnvConfigReader
 */
public class EnvConfigReader {
    String                  ip;
    int                     port;

    private static final Logger logger                      = Logger.getLogger(EnvConfigReader.class);
    /**
     * Set true after a full round trip and false on connect, I/O or receive errors; other runtime
     * exceptions leave it unchanged.
     */
    boolean                     success                     = false;
    long                        id;
    int                         len;
    private Convertor           convertor;
    private String              groupName                   = null;

    public EnvConfigReader(String ip, int port, String groupName, Convertor convertor) {
        this.ip = ip;
        this.port = port;
        this.groupName = groupName;
        this.convertor = convertor;
    }

    /**
     * 负责读取ip:port中的configserver地址
     * 
     * @return 返回读到的逗号分割的地址串
     */
    private synchronized String read(String ip, int port) {
        Socket socket = null;
        try {
            socket = new Socket(ip, port);

            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 1001: request command sent to the config server
            baos.write(convertor.convertFourBytes(1001));
            // Length and body both come from getBytes() with the platform default charset, so they
            // agree with each other.
            baos.write(convertor.convertFourBytes(groupName.getBytes().length));
            baos.write(groupName.getBytes());
            baos.flush();
            byte[] bytes = baos.toByteArray();
            baos.close();

            Packet header = new Packet(bytes, convertor);
            bytes = header.getBytes();
            os.write(bytes);
            os.flush();

            Packet receiver = new Packet(is, convertor);
            byte[] data = receiver.getData();
            // Decoded with the platform default charset, the same one used to encode the request.
            String res = new String(data);

            //close resource
            os.close();
            is.close();
            socket.close();

            success = true;
            return res;
        } catch (UnknownHostException e) {
            logger.warn(e, e);
            success = false;
            return null;
        } catch (IOException e) {
            logger.warn(e, e);
            success = false;
            return null;
        } catch (TDBMDataReceivingException e) {
            logger.warn(e, e);
            success = false;
            return null;
        } finally {
            // Runs on every path, so the socket is closed even when writing or receiving throws;
            // closing it again after a successful read has no effect.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
                socket = null;
            }
        }

    }

    /**
     * 检测上一次读的配置是否成功
     * @return 上一次读配置是否成功
     */
    public boolean isSuccessful() {
        return success;
    }

    /**
     * 从指定的ip:port中读取cacheserver列表
     * 
     * @return 返回cacheserver列表
     */
    public LinkedList<TDBMServerConfig> getConfig(String ip, int port) {
        // null means the read failed; EnvConfigReadSchedule.readData then moves on to the next
        // config server.
        String s = read(ip, port);
        if (s == null) {
            return null;
        }
        return EnvParameterParser.parse(s);
    }

    /**
     * 从默认ip:port中读取cacheserver列表
     */
    public LinkedList<TDBMServerConfig> getConfig() {
        return getConfig(ip, port);
    }
    
    
}
