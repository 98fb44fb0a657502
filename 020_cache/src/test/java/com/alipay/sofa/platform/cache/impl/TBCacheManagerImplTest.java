/*
 * Starts two cache servers on free loopback ports and a config server that serves their address
 * list under the group cachetest, then builds a TBCacheManagerImpl that learns the servers from
 * that config server through EnvConfigReadSchedule and routes keys with DefaultHashStrategy. Each
 * test reaches stored values either through the manager or straight from one server with
 * TDBMServer, so it can check which server a key landed on. setUp, ending with init, must finish
 * before any call on the manager. tearDown stops both cache servers after every test, so each test
 * starts with a fresh pair.
 */
package com.alipay.sofa.platform.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.sofa.platform.cache.conf.EnvConfigReadSchedule;
import com.alipay.sofa.platform.cache.conf.TDBMServerConfigManager;
import com.alipay.sofa.platform.cache.data.XstreamConvertor;
import com.alipay.sofa.platform.cache.mgt.mbean.ConfigServer;
import com.alipay.sofa.platform.cache.mgt.mbean.EnvConfigSetting;
import com.alipay.sofa.platform.cache.mgt.mbean.TDBMServer;
import com.alipay.sofa.platform.cache.monitor.SDBMStatus;
import com.alipay.sofa.platform.cache.server.CacheServer;
import com.alipay.sofa.platform.cache.strategry.impl.DefaultHashStrategy;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two loopback cache servers, a config server handing out their list, and the manager over them.
 */
public class TBCacheManagerImplTest {
    /**
     * One convertor is shared by the config server, the manager and the direct TDBMServer reads,
     * so a value written by one side decodes on the other.
     */
    private final XstreamConvertor convertor = new XstreamConvertor();
    /**
     * The tests treat index i here as the i-th address of the list given to the config server,
     * which is how they map a routing index back to a server.
     */
    private CacheServer[]          servers   = new CacheServer[2];
    private TBCacheManagerImpl     manager;

    @Before
    public void setUp() throws Exception {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < servers.length; i++) {
            // Port 0 lets the server take any free port; getPort() is then used to learn the one
            // it bound.
            servers[i] = new CacheServer(0);
            servers[i].start();
            list.append(i == 0 ? "" : ",").append("127.0.0.1:").append(servers[i].getPort());
        }
        // A free port for the config server; the manager reaches it only through the address put
        // into the setting below.
        ServerSocket configSocket = new ServerSocket(0);
        ConfigServer configServer = new ConfigServer(configSocket, convertor);
        configServer.addGroup("cachetest", list.toString());
        configServer.setDaemon(true);
        configServer.start();

        EnvConfigSetting setting = new EnvConfigSetting();
        setting.setConfigServerList(Arrays.asList("127.0.0.1:" + configSocket.getLocalPort()));
        setting.setGroupName("cachetest");
        EnvConfigReadSchedule schedule = new EnvConfigReadSchedule();
        schedule.setEnvCfgSetting(setting);
        schedule.setConvertor(convertor);

        TDBMServerConfigManager configManager = new TDBMServerConfigManager();
        // With this flag on, aServerThatWentDownIsSkipped expects a key that routes to a stopped
        // server to be stored on the other one.
        configManager.setJumpDiedServer(true);
        configManager.setConfigManagerHashStrategy(new DefaultHashStrategy());
        manager = new TBCacheManagerImpl();
        manager.setSchedule(schedule);
        // The manager gets its own strategy instance; the tests build separate ones of the same
        // type to predict its routing.
        manager.setTdbmHashStrategy(new DefaultHashStrategy());
        manager.setConvertor(convertor);
        manager.setTdbmServerConfigManager(configManager);
        // init comes last, after every collaborator has been set.
        manager.init();
    }

    @After
    public void tearDown() throws Exception {
        for (CacheServer server : servers) {
            server.stop();
        }
    }

    @Test
    public void valuesLiveOnTheServerTheirKeyRoutesTo() throws Exception {
        // The manager has read both addresses from the config server.
        assertEquals(2, manager.getServerConfigList().size());
        DefaultHashStrategy routing = new DefaultHashStrategy();
        // Same strategy type and server count as the manager but with no address list, so
        // getServerIndex predicts the manager's choice from the key alone.
        routing.setCurServer(2, null);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("user-1", "alice");
        values.put("user-2", 42);
        values.put("user-3", new ArrayList<String>(Arrays.asList("a", "b")));
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // Each value is then read over a direct connection to the server its key routes to,
            // which shows it was stored on that server and not merely somewhere.
            assertTrue(manager.putObject(e.getKey(), e.getValue()));
            int index = routing.getServerIndex(e.getKey());
            TDBMServer direct = new TDBMServer("127.0.0.1", servers[index].getPort(), convertor);
            assertEquals(e.getValue(), direct.getObject(e.getKey(), 0));
            direct.close();
        }
        assertEquals("alice", manager.getObject("user-1"));
        // The literal 42 is boxed to Integer, so this holds only if the stored value decodes back
        // as an Integer.
        assertEquals(42, manager.getObjectException("user-2"));
        assertEquals(Arrays.asList("a", "b"), manager.getObject("user-3"));

        assertTrue(manager.removeObject("user-1"));
        assertNull(manager.getObject("user-1"));
        // A second remove of the same key reports false, since nothing is left to remove.
        assertFalse(manager.removeObject("user-1"));

        // With the cache disabled, get returns null even for the still-stored user-2, and put
        // refuses with false.
        manager.setCacheEnabled(false);
        assertNull(manager.getObject("user-2"));
        assertFalse(manager.putObject("user-5", "x"));
    }

    /**
     * Static, so an instance carries no reference to the enclosing test object.
     */
    public static class Item {
        public String name;
    }

    /** A plain object put through the XStream convertor is read back by get. */
    @Test
    public void aPlainObjectReadsBack() throws Exception {
        Item item = new Item();
        item.name = "book";
        assertTrue(manager.putObject("item-1", item));
        // The cast shows the value came back as an Item, not in its serialized form.
        assertEquals("book", ((Item) manager.getObject("item-1")).name);
    }

    @Test
    public void aServerThatWentDownIsSkipped() throws Exception {
        DefaultHashStrategy routing = new DefaultHashStrategy();
        routing.setCurServer(2, null);
        String key = "k0";
        // Tries k0, k1, k2 and so on until a key routes to server 1, the server stopped next.
        for (int i = 1; routing.getServerIndex(key) != 1; i++) {
            key = "k" + i;
        }
        servers[1].stop();
        boolean put = false;
        // Retries up to 60 times; the test goes on as soon as one put succeeds after server 1 is
        // gone.
        for (int i = 0; i < 60 && !put; i++) {
            put = manager.putObject(key, "moved");
        }
        assertTrue(put);
        assertEquals("moved", manager.getObject(key));
        // Read straight from server 0: the value is on the only server still running.
        assertEquals("moved", new TDBMServer("127.0.0.1", servers[0].getPort(), convertor)
            .getObject(key, 0));
    }

    /** Each group removal hands its pooled connections back, so the pool never runs dry. */
    @Test(timeout = 10000)
    public void repeatedGroupRemovalsKeepThePoolUsable() throws Exception {
        // Ten removals in a row must each report true for both servers; the 10 second timeout
        // turns a call that never returns into a failure.
        for (int i = 0; i < 10; i++) {
            assertEquals(Arrays.asList(true, true), manager.removeGroupServer());
        }
        // A put after all the removals still succeeds.
        assertTrue(manager.putObject("after-removals", "v"));
    }

    @Test
    public void adminCallsAnswer() throws Exception {
        manager.putObject("admin-1", "v1");
        manager.putObject("admin-2", "v2");
        int held = 0;
        for (CacheServer server : servers) {
            // status and keyList each return one entry per area, 0 to 16.
            List<SDBMStatus> status = manager.status("127.0.0.1", server.getPort());
            Map<Integer, Object> keys = manager.keyList("127.0.0.1", server.getPort());
            assertEquals(17, status.size());
            assertEquals(17, keys.size());
            for (int area = 0; area < 17; area++) {
                int count = ((List<?>) keys.get(area)).size();
                // The first item count in an area's status equals the number of keys listed for
                // that area.
                assertEquals(count, status.get(area).getItems()[0]);
                held += count;
            }
        }
        // The two keys put above are the only keys held across both servers.
        assertEquals(2, held);

        // Math.abs after % keeps the area within 0 to 16 even for a negative hash code; the test
        // expects admin-1 to sit in this area.
        int area = Math.abs("admin-1".hashCode() % 17);
        // The area is cleared on both servers, so the test need not know which server holds the
        // key.
        for (int i = 0; i < 2; i++) {
            assertTrue(manager.removeArea("127.0.0.1", servers[i].getPort(), area));
        }
        assertNull(manager.getObject("admin-1"));
        // Removing the group clears everything left, admin-2 included.
        assertEquals(Arrays.asList(true, true), manager.removeGroupServer());
        assertNull(manager.getObject("admin-2"));
    }
}
