/*
 * Implements the "XFIRE" protocol for SOFA RPC on both sides. Provider registration and removal
 * are passed to the injected XFireProviderServer. On the client side, invoke marks the call as
 * XFIRE_SYNC and takes the sync XFireInvokeService from the injected map. It then builds an HTTP
 * endpoint from the target address and metadata, settles the timeout, records trace and Ambush
 * data, and sends the request through AmbushRPCUtil.invokeClient. The generic invoke overload
 * ignores its serialization and generic arguments, and the String-target overload always throws.
 */
package com.alipay.sofa.rpc.remoting.ws.invoke;

import com.alipay.ambush.api.AmbushRPCUtil;
import com.alipay.ambush.chain.api.CodeWrapper;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.invoke.RpcInvokeContext;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.util.AlipayConfigUtil;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.spi.RPCProtocolService;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.ws.service.ServiceUtils;
import com.alipay.sofa.rpc.remoting.ws.service.XFireProviderServer;
import com.alipay.sofa.service.hsf.service.ctx.ContextLifeManager;
import com.alipay.sofa.service.hsf.service.ctx.UniformContextHeaders;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * XFire调用转发模式
 *
 */
@Singleton
public class XFireRPCProtocolComponent implements RPCProtocolService {
    /** 日志 */
    private static final Log LOGGER = LogFactory.getLog(XFireRPCProtocolComponent.class);

    /** 协议类型 */
    public static final String RPC_PROTOCOL_TYPE = "XFIRE";

    /** 超时处理 */
    public static final String HTTP_TIMEOUT_DELAY = "http.timeout.delay";

    /** 发布服务的组件 */
    @Inject
    private XFireProviderServer xfireProviderServer;

    /** XFire普通消息调用接口 */
    @Inject
    private Map<String, XFireInvokeService> xfireInvokeServices = new HashMap<String, XFireInvokeService>();

    /* （非 Javadoc）
     * @see com.alipay.sofa.rpc.remoting.spi.RPCProtocolService#unregisterProvider(com.alipay.sofa.rpc.core.context.ServiceMetadata)
     */
    @Override
    public void unregisterProvider(ServiceMetadata metadata) throws SofaRpcException {
        this.xfireProviderServer.unregisterService(metadata);
    }

    /* （非 Javadoc）
     * @see com.alipay.sofa.rpc.remoting.spi.RPCProtocolService#getType()
     */
    @Override
    public String getType() {
        return RPC_PROTOCOL_TYPE;
    }

    /* （非 Javadoc）
     * @see com.alipay.sofa.rpc.remoting.spi.RPCProtocolService#registerProvider(com.alipay.sofa.rpc.core.context.ServiceMetadata)
     */
    @Override
    public void registerProvider(ServiceMetadata metadata) throws SofaRpcException {
        this.xfireProviderServer.registerService(metadata);
    }

    /*
     * （非 Javadoc）
     * @see com.alipay.sofa.rpc.remoting.spi.RPCProtocolService#getPublishPort(java.lang.String)
     */
    @Override
    public int getPublishPort(String appName) {
        // The port comes from global configuration; appName is not used.
        return AlipayConfigUtil.getWSServerPort();
    }

    /**
     * XFire协议调用，具体指定接口信息相关的
     *
     * @param request 调用请求
     * @param metadata 服务端元数据
     * @param rpcUrl 目标地址
     */
    public Object invoke(RequestBase request, ServiceMetadata metadata,
                         final RpcUrl rpcUrl) throws SofaRpcException {

        // The invoke type is marked on the trace context and API-query header before any lookup,
        // so even failed calls carry it.
        setInvokeType(XFireInvokeService.XFIRE_INVOKE_SYNC);

        // Implementations are keyed by getKey-style strings; without an entry under "XFIRE_SYNC"
        // the call fails at once.
        final XFireInvokeService xfireInvokeService = xfireInvokeServices
            .get(XFireInvokeService.XFIRE_INVOKE_SYNC);
        if (null == xfireInvokeService) {
            throw new SofaRpcException(
                "以XFire协议调用服务失败，没有可用的调用XFire调用实现, 调用方式: XFire的"
                        + XFireInvokeService.XFIRE_INVOKE_SYNC);
        }

        /** 格式化URL **/
        final String xfireInvokeURL = formatURL(rpcUrl.getOriginUrl(), metadata);
        // formatURL returns null for a blank address or one without a colon, which is reported
        // here with the original URL.
        if (Strings.isNullOrEmpty(xfireInvokeURL)) {
            throw new SofaRpcException(
                "以XFire协议调用服务失败，服务地址格式错误或服务接口配置错误,URL:"
                        + rpcUrl.getOriginUrl() + ", 服务接口:" + metadata.getInterfaceName());
        }

        // 确定调用超时时间，默认10000毫秒
        String http_timeout = metadata.getProperty("http.timeout");
        // The per-invocation timeout takes precedence, then the "http.timeout" property; missing
        // or non-positive values fall back to 10000. For example, no context timeout and "0" gives
        // 10000, while a context timeout of 3000 gives 3000.
        Long timeout = RpcInvokeContext.getContext().getTimeout();
        if (timeout == null) {
            if (!Strings.isNullOrEmpty(http_timeout)) {
                // A non-numeric "http.timeout" makes Long.valueOf throw NumberFormatException out
                // of invoke.
                timeout = Long.valueOf(http_timeout);
                if (timeout <= 0) {
                    timeout = 10000L;
                }
            } else {
                timeout = 10000L;
            }
        } else {
            if (timeout <= 0) {
                timeout = 10000L;
            }
            // Only a context-supplied timeout, after any clamp to 10000, is written into the
            // metadata as "http.timeout.delay".
            metadata.addProperty(HTTP_TIMEOUT_DELAY, String.valueOf(timeout));
        }
        RpcLogContext logContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
        if (null != logContext) {
            logContext.setZproxyTimeout(String.valueOf(timeout));
            // Pre-call data collection runs only when a trace context exists; the cast requires
            // the request to be a SofaRequest.
            AmbushRPCUtil.processDataCollect(((SofaRequest) request).getMethod(), request.getMethodArgs(),
                XFireInvokeService.XFIRE_INVOKE_SYNC, null, true, false);
        }
        CodeWrapper codeWrapper = new CodeWrapper() {
            @Override
            public void setMethodArguments(final Object[] arguments) {
                // Replacement arguments from Ambush are written into the request, which is what
                // the invoke service sends.
                request.setMethodArgs(arguments);
            }

            public Object call() throws Exception {
                // 把请求发送到服务地址
                return xfireInvokeService.invoke(request, metadata, xfireInvokeURL);
            }
        };
        Object obj = null;

        try {
            obj = AmbushRPCUtil.invokeClient(metadata.getAppName(), codeWrapper,
                ((SofaRequest) request).getMethod(), request.getMethodArgs(),
                XFireInvokeService.XFIRE_INVOKE_SYNC, metadata.getUniqueId());
        } catch (Exception e) {
            // SofaRpcException and runtime exceptions propagate; any other exception is only
            // logged, leaving obj null.
            if (e instanceof SofaRpcException) {
                throw (SofaRpcException) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            XFireRPCProtocolComponent.LOGGER.el(e, "XFireRPCProtocolComponent.invoke Error");
        }
        // Post-call collection always runs once invokeClient returns or a checked exception is
        // swallowed, receiving null in the latter case.
        AmbushRPCUtil.processDataCollect(((SofaRequest) request).getMethod(), request.getMethodArgs(),
            XFireInvokeService.XFIRE_INVOKE_SYNC, obj, false, false);
        return obj;
    }

    /*
    * （非 Javadoc）
    * @see com.alipay.sofa.rpc.remoting.spi.RPCProtocolService#invoke(com.alipay.sofa.rpc.core.request.RequestBase, com.alipay.sofa.rpc.core.context.ServiceMetadata, com.alipay.sofa.rpc.remoting.spi.RpcUrl, com.alipay.sofa.rpc.core.enums.SerializeType, com.alipay.sofa.rpc.api.GenericContext)
    */
    @Override
    public Object invoke(RequestBase request, ServiceMetadata metadata,
                         final RpcUrl rpcUrl, SerializeType serializeType,
                         final GenericContext genericContext) throws SofaRpcException {
        // serializeType and genericContext are ignored; every call goes through the RpcUrl-based
        // invoke.
        return this.invoke(request, metadata, rpcUrl);
    }

    /*
     * （非 Javadoc）
     * @see com.alipay.sofa.rpc.remoting.spi.RPCProtocolService#invoke(com.alipay.sofa.rpc.core.request.RequestBase, com.alipay.sofa.rpc.core.context.ServiceMetadata, java.lang.String)
     */
    @Deprecated
    public Object invoke(RequestBase request, ServiceMetadata metadata,
                         String targetURL) throws SofaRpcException {
        // Always throws; callers must use an RpcUrl overload.
        throw new SofaRpcException("This method is deprecated: invoke(request, metadata, targetURL");
    }

    /*
     * （非 Javadoc）
     * @see com.alipay.sofa.rpc.remoting.spi.RPCProtocolService#isNeedTarget(com.alipay.sofa.rpc.core.context.ServiceMetadata, com.alipay.sofa.rpc.core.request.RequestBase)
     */
    @Override
    public boolean isNeedTarget(ServiceMetadata metadata, RequestBase request) {
        // Always true: every XFire call needs a target address.
        return true;
    }

    /*
     * （非 Javadoc）
     * @see com.alipay.sofa.rpc.remoting.spi.RPCProtocolService#validTarget(java.lang.String)
     */
    @Override
    public boolean validTarget(String targetURL) {
        // targetURL的格式: IP:PORT
        if (null == targetURL || "".equals(targetURL.trim())) {
            return false;
        }
        // An address without a colon has no port, so it is rejected before splitting.
        if (targetURL.indexOf(':') == -1) {
            return false;
        }
        // Splits on ':', '?' and '&'; "host:8080?x=1" gives three parts and is valid, while
        // "host:" gives only ["host"] because split drops trailing empty strings.
        String[] urlSectors = targetURL.split(":|\\?|&");
        if (urlSectors.length >= 2) {
            return true;
        }
        return false;
    }

    /**
     * 本地线程设置当前的调用类型
     */
    private void setInvokeType(String invokeType) {
        RpcTracer rpcTracer = TracerFactory.getRpcTracer();
        RpcLogContext rpcCtx = (RpcLogContext) rpcTracer.getLogContext();
        if (null != rpcCtx) {
            rpcCtx.setInvokeType(invokeType);
        }
        // The invoke type is also set on the uniform context header when checkAPIQuery returns
        // one.
        UniformContextHeaders header = ContextLifeManager.checkAPIQuery();
        if (null != header) {
            header.setInvokeType(invokeType);
        }

    }

    /**
      * 获取发布的接口路径
      */
    private String formatURL(String targetURL, ServiceMetadata metadata) {
        if (null == targetURL || "".equals(targetURL.trim())) {
            return null;
        }
        if (targetURL.indexOf(':') == -1) {
            return null;
        }
        Class<?> interfaceClass = metadata.getIfClazz();
        // The compatible service URL is used only when the property is a String; any other type is
        // ignored.
        Object compatibleServiceUrl = metadata.getServiceProperties().get("sofa.service.binding.ws.compatibleServiceUrl"); 
        String serviceUrl = null;
        if(compatibleServiceUrl instanceof String){
        	serviceUrl = (String)metadata.getServiceProperties().get("sofa.service.binding.ws.compatibleServiceUrl");
        }
        String appName = metadata.getProperty("app_name");
        StringBuilder sb = new StringBuilder("http://");
        if (targetURL.startsWith("http://")) {
            targetURL = targetURL.substring("http://".length());
        }
        String[] urlSectors = targetURL.split(":|\\?|&");
        sb.append(urlSectors[0]);
        sb.append(":");
        if (urlSectors.length < 2) {
            sb.append("80");
        } else {
            sb.append(urlSectors[1]);
        }
        if (!Strings.isNullOrEmpty(serviceUrl)) {
            if (!serviceUrl.startsWith("/")) {
                sb.append("/");
            }
            sb.append(serviceUrl);
        } else {
            sb.append("/");
	        String version = "";
	        // Looks only past the host and port for a "sofa_version" segment and skips one
	        // character after the key, so "sofa_version=abc" yields "abc".
	        if (urlSectors.length > 2) {
	            for (int i = 2; i < urlSectors.length; i++) {
	                if (urlSectors[i].startsWith("sofa_version")) {
	                    version = urlSectors[i].substring("sofa_version".length() + 1);
	                    break;
	                }
	            }
	        }
	        // Only the presence of a version matters: without one, the path uses "services"
	        // instead of the app_name property.
	        if (Strings.isNullOrEmpty(version)) {
	            appName = "services";
	        }
            sb.append(ServiceUtils.getServiceName(appName, interfaceClass));
        }
        return sb.toString();
    }
}
