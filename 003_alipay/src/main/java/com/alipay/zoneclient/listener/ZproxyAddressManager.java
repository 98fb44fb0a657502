/*
 * Keeps the latest zproxy address list for each protocol, fed by config-client subscriptions.
 * start registers one subscriber per protocol, and only its first successful call does so. Each
 * subscriber's observer replaces that protocol's list whenever new data is pushed, and getAddress
 * returns the current list.
 */
package com.alipay.zoneclient.listener;

import com.alipay.config.client.Subscriber;
import com.alipay.config.client.SubscriberDataObserver;
import com.alipay.config.client.SubscriberRegistrar;
import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ZproxyAddressManager {

    private static final Log LOGGER                            = LogFactory.getLog(ZproxyAddressManager.class);

    private static final ZproxyAddressManager instance        = new ZproxyAddressManager();

    private ConcurrentMap<String, List<String>> addresses = new ConcurrentHashMap<String, List<String>>();

    /**
     * Each protocol becomes dataId com.alipay.zproxy.<protocol>, for example
     * com.alipay.zproxy.xfire with subscriber id ZproxySubscriber-com.alipay.zproxy.xfire.
     */
    private static String[]      protocals = new String[] { "xfire", "default" };

    private static final String SUBSCRIBER_PREFIX = "ZproxySubscriber-";

    /**
     * Double-checked flag: read without the lock, re-checked under lockObject, and cleared only
     * after subscribing returns, so an exception leaves it true and a later start tries again.
     */
    private volatile boolean init = true;

    private Object lockObject = new Object();

    public static ZproxyAddressManager getInstance() {
        return instance;
    }

    private ZproxyAddressManager() {
    }

    public void start() {
        if (init) {
            synchronized (lockObject) {
                if (init) {
                    subscribeZproxyAddress();
                    init = false;
                }
            }
        }
    }

    private void subscribeZproxyAddress() {
        for (String protocol : protocals) {
            LOGGER.il(AlipayLogCodes.INFO_LDC_ZPROXY_URL_SUB, protocol);
            //订阅zproxy
            String cs_dataId = "com.alipay.zproxy." + protocol;
            String cs_subscriberId = SUBSCRIBER_PREFIX + cs_dataId;
            SubscriberRegistration cs_registration_sub = new SubscriberRegistration(
                    cs_subscriberId, cs_dataId);
            Subscriber cs_subscriber = SubscriberRegistrar.register(cs_registration_sub);
            // Each push builds a new list and replaces the stored one instead of merging; null
            // data stores an empty list. Items are cast to String, so a non-String item throws
            // ClassCastException inside the callback.
            cs_subscriber.setDataObserver(new SubscriberDataObserver() {
                @Override
                public void handleData(final String dataId, final List<Object> datas) {
                    List<String> urls = new ArrayList<String>();
                    if (null != datas) {
                        for (Object serviceUrl : datas) {
                            urls.add((String) serviceUrl);
                        }
                    }
                    ZproxyAddressManager.this.registerAddress(protocol, urls);

                    // log
                    StringBuilder sb = new StringBuilder();
                    // Logs the list just stored, one url per line prefixed with >>>; an empty list
                    // logs an empty block.
                    List<String> protocolAddress = ZproxyAddressManager.this.getAddress(protocol);
                    if (null != protocolAddress && protocolAddress.size() > 0) {
                        for (String url : protocolAddress) {
                            sb.append("  >>> ").append(url).append("\n");
                        }
                    }
                    LOGGER.il(AlipayLogCodes.INFO_LDC_ZPROXY_URL_REV, protocol, dataId, sb.toString());
                }
            });
        }
    }

    /**
     * put replaces any earlier list, and the list is stored as passed, so getAddress callers
     * receive that same object; getAddress returns null for a protocol that has had no data yet.
     */
    public void registerAddress(String protocal, List<String> address) {
        addresses.put(protocal, address);
    }

    public List<String> getAddress(String protocal) {
        return addresses.get(protocal);
    }

}
