/*
 * Bolt client transport that signs outgoing requests for a gateway when the consumer config
 * supplies both gateway.ak and gateway.sk. The constructor decides gateway mode once. doInvokeSync
 * and doInvokeAsync both call gatewayInvokeAdditionProperties before delegating to the parent, and
 * that method adds signature props only in gateway mode. The signature is HMAC-SHA256 over the
 * host, service and ts headers, keyed by the secret key. An IOException from signing is logged
 * rather than thrown, so the request still goes out, but without the authorization prop.
 */
package com.alipay.sofa.rpc.transport.bolt;

import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.message.ResponseFuture;
import com.alipay.sofa.rpc.transport.ClientTransportConfig;

import java.io.IOException;
import java.security.Key;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.tomitribe.auth.signatures.Signature;
import org.tomitribe.auth.signatures.Signer;

/**
 * Uses the same alias bolt as its parent; override = true and order 1 decide which of the two the
 * extension loader picks.
 */
@Extension(value = "bolt", order = 1, override = true)
public class EnterpriseBoltClientTransport extends BoltClientTransport {
    private static final Logger LOGGER = LoggerFactory
                                           .getLogger(EnterpriseBoltClientTransport.class);
    private String              gatewayAk;
    private String              gatewaySk;
    /**
     * Taken from gateway.host and may be null even in gateway mode, because only ak and sk are
     * checked.
     */
    private String              host;
    /**
     * Set only when both ak and sk are non-empty at construction, and fixed for the life of the
     * transport.
     */
    private boolean             gatewayMode;

    /**
     * 构造函数
     *
     * @param transportConfig 客户端配置
     */
    protected EnterpriseBoltClientTransport(ClientTransportConfig transportConfig)
                                                                                  throws RemotingException,
                                                                                  InterruptedException {
        super(transportConfig);
        ConsumerConfig consumerConfig = transportConfig.getConsumerConfig();
        // These locals shadow the fields, so the fields stay null unless both values are
        // non-empty.
        String gatewayAk = consumerConfig.getParameter("gateway.ak");
        String gatewaySk = consumerConfig.getParameter("gateway.sk");
        if (StringUtils.isNotEmpty(gatewayAk) && StringUtils.isNotEmpty(gatewaySk)) {
            this.gatewayAk = gatewayAk;
            this.gatewaySk = gatewaySk;
            host = consumerConfig.getParameter("gateway.host");
            gatewayMode = true;
        }
    }

    @Override
    protected SofaResponse doInvokeSync(SofaRequest request, InvokeContext invokeContext,
                                        int timeoutMillis) throws RemotingException,
                                        InterruptedException {
        // The props must be added before the parent sends, because the signature travels inside
        // the request itself.
        gatewayInvokeAdditionProperties(request);
        return super.doInvokeSync(request, invokeContext, timeoutMillis);
    }

    @Override
    protected ResponseFuture doInvokeAsync(SofaRequest request, RpcInternalContext rpcContext,
                                           InvokeContext invokeContext, int timeoutMillis)
                                                                                          throws RemotingException,
                                                                                          InterruptedException {
        // The async path signs the same way as the sync path, so both kinds of call carry the same
        // props.
        gatewayInvokeAdditionProperties(request);
        return super.doInvokeAsync(request, rpcContext, invokeContext, timeoutMillis);
    }

    private void gatewayInvokeAdditionProperties(SofaRequest request) {
        if (gatewayMode) {
            addSignature(request, gatewayAk, gatewaySk, host);
        }
    }

    /**
     * Signs the headers host, service and ts with HMAC-SHA256, keyed by the secret key. The result
     * goes into x-teldanix-authorization, and host and ts are also sent as request props so the
     * receiver can rebuild the signed headers.
     */
    private void addSignature(SofaRequest request, String gatewayAk, String gatewaySk, String host) {
        try {
            final org.tomitribe.auth.signatures.Signature signature = new org.tomitribe.auth.signatures.Signature(
                gatewayAk, "hmac-sha256", null, "host", "service", "ts");
            final Key key = new SecretKeySpec(gatewaySk.getBytes(), "HmacSHA256");
            Map<String, String> headers = new HashMap<String, String>();
            // Milliseconds since the epoch as a string; the same value is signed and sent, so the
            // receiver checks exactly this number.
            String ts = String.valueOf(new Date().getTime());
            headers.put("ts", ts);
            headers.put("service", request.getInterfaceName());
            headers.put("host", host);
            // These props are set before signing, so if signing throws they stay on the request
            // with no authorization prop beside them.
            request.addRequestProp("host", host);
            request.addRequestProp("ts", ts);
            final Signer signer = new Signer(key, signature);
            org.tomitribe.auth.signatures.Signature realSignature = null;
            // Method and URI are empty strings; only the three headers named in the Signature
            // template enter the signed string.
            realSignature = signer.sign("", "", headers);
            request.addRequestProp("x-teldanix-authorization", realSignature.toString());
        } catch (IOException e) {
            // log
            LOGGER.error(
                AlipayLogCodes.getLog(AlipayLogCodes.ERROR_SIGNATURE_SIGN_ERROR,
                    request.getInterfaceName(), gatewayAk, host), e);
        }
    }
}
