/*
 * Runs a ConfigServer on a free port and an EnvConfigReadSchedule that polls it every 50 ms. The
 * test changes the group's server list three times and waits each time for the live list to match.
 * await reads the ports of the live list under its lock as a comma-separated string, up to 300
 * times, 10 ms apart.
 */
package com.alipay.sofa.platform.cache.conf;

import static org.junit.Assert.assertEquals;

import com.alipay.sofa.platform.cache.data.XstreamConvertor;
import com.alipay.sofa.platform.cache.mgt.mbean.ConfigServer;
import com.alipay.sofa.platform.cache.mgt.mbean.EnvConfigSetting;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The config server hands out a group's list; the poller applies each new one to the live list.
 */
public class EnvConfigReadScheduleTest {

    @Test
    public void newListsFromTheConfigServerAreApplied() throws Exception {
        XstreamConvertor convertor = new XstreamConvertor();
        // Port 0 picks a free port, which is passed to the schedule through getLocalPort.
        ServerSocket socket = new ServerSocket(0);
        ConfigServer configServer = new ConfigServer(socket, convertor);
        configServer.addGroup("polled", "127.0.0.1:1001,127.0.0.1:1002");
        // A daemon thread, so the server loop does not keep the JVM alive after the test.
        configServer.setDaemon(true);
        configServer.start();

        EnvConfigSetting setting = new EnvConfigSetting();
        setting.setConfigServerList(Arrays.asList("127.0.0.1:" + socket.getLocalPort()));
        setting.setGroupName("polled");
        setting.setConfigReadInterval(50);
        EnvConfigReadSchedule schedule = new EnvConfigReadSchedule();
        schedule.setEnvCfgSetting(setting);
        schedule.setConvertor(convertor);
        // The poller changes this list from its own thread, so a synchronized Vector is used and
        // await locks it while reading.
        List<TDBMServerConfig> live = new Vector<TDBMServerConfig>();
        schedule.setOldConfigList(live);
        schedule.start();

        // The first poll fills the empty list in server order.
        assertEquals("1001,1002", await(live, "1001,1002"));
        // more servers: unmatched slots are replaced in order, the rest appended
        configServer.addGroup("polled", "127.0.0.1:1002,127.0.0.1:1003,127.0.0.1:1004");
        // 1001 is not in the new list, so 1003 takes its slot, 1002 stays where it is, and 1004 is
        // appended.
        assertEquals("1003,1002,1004", await(live, "1003,1002,1004"));
        // fewer servers: the list is replaced
        configServer.addGroup("polled", "127.0.0.1:1005");
        assertEquals("1005", await(live, "1005"));
    }

    private static String await(List<TDBMServerConfig> live, String expected) throws Exception {
        String ports = null;
        // Gives up after about 3 s and returns the last ports it saw, so a failed assertEquals
        // shows the actual list.
        for (int i = 0; i < 300 && !expected.equals(ports); i++) {
            Thread.sleep(10);
            StringBuilder sb = new StringBuilder();
            synchronized (live) {
                for (TDBMServerConfig config : live) {
                    sb.append(sb.length() == 0 ? "" : ",").append(config.getPort());
                }
            }
            ports = sb.toString();
        }
        return ports;
    }
}
