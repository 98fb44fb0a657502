/*
 * Builds the two ends of the elastic proxy through the SOFA client factory. sub creates a TR
 * reference to a remote ElasticService, addressed by a VIP URL and a uniqueId, with proxyMsg and
 * proxyAntq as callback methods and proxyRpc as sync; pub exposes a local ElasticServiceImpl under
 * a uniqueId. Both derive uniqueId the same way: from appName, unless proxy_vip_appname is set in
 * the app configuration. For the same inputs, the reference and the published service therefore
 * share a uniqueId. The factory given to the constructor must be non-null before either method is
 * called.
 */
package com.alipay.sofa.rpc.elastic.process;

import com.alipay.sofa.rpc.api.binding.tr.AlipayTrBindingParam;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.api.callback.SofaResponseCallback;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.elastic.ElasticService;
import com.alipay.sofa.rpc.elastic.impl.ElasticServiceImpl;
import com.alipay.sofa.runtime.api.client.ClientFactory;
import com.alipay.sofa.runtime.api.client.ReferenceClient;
import com.alipay.sofa.runtime.api.client.ServiceClient;
import com.alipay.sofa.runtime.api.client.param.ReferenceParam;
import com.alipay.sofa.runtime.api.client.param.ServiceParam;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.google.common.base.Strings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 代理弹射
 *
 */
public class ElasticProcesser {

    private static final Log logger = LogFactory
                                        .getLog(ElasticProcesser.class);
    /**
     * Set only by the constructor; sub and pub each throw a RuntimeException if it is null.
     */
    private ClientFactory    clientFactory;

    /**
     * Property key read from AppConfiguration; a missing or empty value leaves appName in use.
     */
    private static final String PROXY_VIP_APPNAME = "proxy_vip_appname";

    /**
     * The VIP address after the app name, from the system property elastic.vip.suffix, so that a
     * setting can point the elastic pool at this machine.
     */
    private static final String VIP_SUFFIX = System.getProperty("elastic.vip.suffix",
                                               "-pool.vip.example:12200");

    // construction
    public ElasticProcesser(ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * 引用弹性代理服务
     * @param appName
     * @param appConfig
     *
     * @return ElasticService
     *
     */
    public ElasticService sub(String appName, AppConfiguration appConfig) {
        if (clientFactory == null) {
            logger.error("clientFactory sub has not initiated！");
            throw new RuntimeException("clientFactory sub has not initiated！");
        }
        // uniqueId and the VIP host default to appName. A non-empty proxy_vip_appname replaces
        // both: "foo" gives VIP "foo" + VIP_SUFFIX and uniqueId "foo".
        String uniqueId = appName;
         // The VIP URL set here is the default, overwritten below when proxy_vip_appname has a
         // value; the client timeout of 3000 stays the same either way.
         TrBindingParam trBindingParam = new AlipayTrBindingParam();
         ((AlipayTrBindingParam) trBindingParam).setClientTimeout(3000L);
         ((AlipayTrBindingParam) trBindingParam).setVipUrl(appName + VIP_SUFFIX);
        // A null configuration skips the override, so appName decides both the VIP URL and
        // uniqueId.
        if (appConfig != null) {
            String vipappname = appConfig.getPropertyValue(PROXY_VIP_APPNAME);
            if (!Strings.isNullOrEmpty(vipappname)) {
                 ((AlipayTrBindingParam) trBindingParam).setVipUrl(vipappname + VIP_SUFFIX);
                uniqueId = vipappname;
            }
        }

        // Each method of the interface gets its own TrBindingMethodInfo: proxyMsg and proxyAntq
        // with type callback, and proxyRpc further down with type sync.
        TrBindingMethodInfo proxyMsgMethodInfo = new TrBindingMethodInfo();
        proxyMsgMethodInfo.setName("proxyMsg");
        proxyMsgMethodInfo.setType("callback");
        trBindingParam.addMethodInfo(proxyMsgMethodInfo);

        TrBindingMethodInfo proxyAntqMethodInfo = new TrBindingMethodInfo();
        proxyAntqMethodInfo.setName("proxyAntq");
        proxyAntqMethodInfo.setType("callback");
        trBindingParam.addMethodInfo(proxyAntqMethodInfo);
        //增加了一个默认的callBack
        trBindingParam.setCallbackHandler(new SofaResponseCallback() {
            // The default handler only logs: a response at info level, and application and RPC
            // exceptions at error level together with the throwable.
            @Override
            public void onAppResponse(Object appResponse, String methodName, RequestBase request) {
                logger.info("elastic default callback...");
            }

            @Override
            public void onAppException(Throwable throwable, String methodName, RequestBase request) {
                logger.error("elastic default onAppException callback", throwable);
            }

            @Override
            public void onSofaException(SofaRpcException sofaException, String methodName, RequestBase request) {
                logger.error("elastic default SofaRpcException callback", sofaException);
            }
        });

        TrBindingMethodInfo rpcMethodInfo = new TrBindingMethodInfo();
        rpcMethodInfo.setName("proxyRpc");
        rpcMethodInfo.setType("sync");
        trBindingParam.addMethodInfo(rpcMethodInfo);

        ReferenceParam<ElasticService> referenceParam = new ReferenceParam<ElasticService>();
        referenceParam.setLocalFirst(false);
        referenceParam.setInterfaceType(ElasticService.class);
        // Uses the same uniqueId rule as pub, so one app's reference and its published service
        // carry the same uniqueId.
        referenceParam.setUniqueId(uniqueId);
        referenceParam.setBindingParam(trBindingParam);

        // The returned ElasticService is the reference built by the client factory;
        // ElasticProxyListener stores it as ElasticClient.proxy.
        return ((ReferenceClient) clientFactory.getClient(ReferenceClient.class))
            .reference(referenceParam);
    }

    /**
     * 发布弹性代理服务
     * @param appName
     * @param appConfig
     *
     */
    public void pub(String appName, AppConfiguration appConfig) {
        if (clientFactory == null) {
            logger.error("clientFactory pub has not initiated！");
            throw new RuntimeException("clientFactory pub has not initiated！");
        }
        // Same uniqueId rule as sub, but no VIP URL or timeout is set here: the service is
        // published with a plain TrBindingParam.
        String uniqueId = appName;
        if (appConfig != null) {
            String vipappname = appConfig.getPropertyValue(PROXY_VIP_APPNAME);
            if (!Strings.isNullOrEmpty(vipappname)) {
                uniqueId = vipappname;
            }
        }

        TrBindingParam trBindingParam = new TrBindingParam();
        ServiceParam serviceParam = new ServiceParam();
        serviceParam.setInterfaceType(ElasticService.class);
        serviceParam.setUniqueId(uniqueId);
        // Each call hands a new ElasticServiceImpl to the service client.
        serviceParam.setInstance(new ElasticServiceImpl());
        serviceParam.addBindingParam(trBindingParam);

        ((ServiceClient) clientFactory.getClient(ServiceClient.class)).service(serviceParam);
    }
}
