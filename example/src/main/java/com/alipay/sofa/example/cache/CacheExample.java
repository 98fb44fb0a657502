/*
 * Sets up a cache on loopback and exercises it end to end. Two cache servers take OS-chosen ports,
 * and a config server serves their host:port list under group example. A TBCacheManagerImpl is
 * configured with an EnvConfigReadSchedule pointing at that config server. Four keys are written
 * and read back, item counts are summed per server, one key is removed and read again, and the
 * cache servers are stopped. The config server, the schedule and the manager share one
 * XstreamConvertor instance.
 */
package com.alipay.sofa.example.cache;

import com.alipay.sofa.platform.cache.conf.EnvConfigReadSchedule;
import com.alipay.sofa.platform.cache.data.XstreamConvertor;
import com.alipay.sofa.platform.cache.impl.TBCacheManagerImpl;
import com.alipay.sofa.platform.cache.mgt.mbean.ConfigServer;
import com.alipay.sofa.platform.cache.mgt.mbean.EnvConfigSetting;
import com.alipay.sofa.platform.cache.monitor.SDBMStatus;
import com.alipay.sofa.platform.cache.server.CacheServer;
import com.alipay.sofa.platform.cache.strategry.impl.DefaultHashStrategy;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/**
 * The cache client on loopback: two cache servers (the stand-in), the config server handing out
 * their list for group "example", and a TBCacheManagerImpl that gets the list from it, puts,
 * reads and removes values and shows where they went.
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        XstreamConvertor convertor = new XstreamConvertor();
        // Port 0 lets each server pick a free port, read back with getPort after start.
        CacheServer[] servers = { new CacheServer(0), new CacheServer(0) };
        String list = "";
        for (CacheServer server : servers) {
            server.start();
            // Comma-separated with no leading comma, e.g. ports 40001 and 40002 give
            // host:40001,host:40002.
            list += (list.isEmpty() ? "" : ",") + server.getHost() + ":" + server.getPort();
        }
        // Port 0, backlog 50, bound to the loopback address only.
        ServerSocket configSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ConfigServer configServer = new ConfigServer(configSocket, convertor);
        configServer.addGroup("example", list);
        // Daemon, so this thread does not keep the JVM alive once main ends.
        configServer.setDaemon(true);
        configServer.start();
        System.out.println("cache servers " + list + ", config server port "
                           + configSocket.getLocalPort());

        EnvConfigSetting setting = new EnvConfigSetting();
        setting.setConfigServerList(Arrays.asList("127.0.0.1:" + configSocket.getLocalPort()));
        setting.setGroupName("example");
        EnvConfigReadSchedule schedule = new EnvConfigReadSchedule();
        schedule.setEnvCfgSetting(setting);
        schedule.setConvertor(convertor);
        TBCacheManagerImpl manager = new TBCacheManagerImpl();
        manager.setSchedule(schedule);
        manager.setTdbmHashStrategy(new DefaultHashStrategy());
        manager.setConvertor(convertor);
        // Called last, after the schedule, hash strategy and convertor are set.
        manager.init();
        System.out.println("manager uses " + manager.getServerConfigList());

        // The hash strategy chooses the server for each key, so the four keys need not split two
        // and two.
        for (String key : new String[] { "user:1", "user:2", "user:3", "user:4" }) {
            manager.putObject(key, "value of " + key);
            System.out.println(key + " -> " + manager.getObject(key));
        }
        for (CacheServer server : servers) {
            int items = 0;
            for (SDBMStatus status : manager.status(server.getHost(), server.getPort())) {
                // Only the first element of each status's item array is added.
                items += status.getItems()[0];
            }
            System.out.println("server " + server.getPort() + " holds " + items + " values");
        }
        manager.removeObject("user:1");
        // Reads the removed key again to show what get returns for it now.
        System.out.println("user:1 after remove -> " + manager.getObject("user:1"));
        // Only the cache servers are stopped here; the config server runs on a daemon thread.
        for (CacheServer server : servers) {
            server.stop();
        }
    }
}
