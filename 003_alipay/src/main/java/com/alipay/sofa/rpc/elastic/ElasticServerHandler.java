/*
 * Process-wide singleton that dispatches an incoming elastic call to the message or AntQ handler
 * registered through its setters. handle picks the handler from the ElasticServiceType and expects
 * the arguments as exactly [payload, context map]. It gives the handler a new ElasticAsyncWriter
 * over the caller's AsyncContext, so the reply can be sent asynchronously. A handler must be set
 * before calls of its type arrive, or handle logs and throws IllegalAccessException.
 */
package com.alipay.sofa.rpc.elastic;

import com.alipay.remoting.AsyncContext;
import com.alipay.sofa.rpc.elastic.api.ElasticServiceType;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;

import java.util.Map;

public class ElasticServerHandler {

    private static final Log      LOGGER              = LogFactory.getLog(ElasticServerHandler.class);

    private static ElasticServerHandler elasticServerHandler        = new ElasticServerHandler();

    /**
     * Null until setElasticAntQHandler is called, and while null every ANTQ call is rejected.
     */
    private ElasticAntQHandler    elasticAntQHandler;

    private ElasticMsgHandler     elasticMsgHandler;

    private ElasticServerHandler() {
    }

    public static ElasticServerHandler getInstance() {
        return elasticServerHandler;
    }

    /**
     * The elastic call that an application's TR server received, handled as handle(methodArg, ...).
     */
    public void handle(String appName, Object[] methodArg, AsyncContext helper,
                       ElasticServiceType type) throws IllegalAccessException {
        // appName is not used, so both overloads behave identically.
        handle(methodArg, helper, type);
    }

    public void handle(Object[] methodArg, AsyncContext helper,
                       ElasticServiceType type) throws IllegalAccessException {
        switch (type) {
            case MESSAGE:
                // Rejects the call when no message handler is registered or the argument count is
                // not exactly two, logging the error code before throwing.
                if (elasticMsgHandler == null || methodArg == null || methodArg.length != 2) {
                    LOGGER.e(AlipayLogCodes.ERROR_ELASTIC_MSGHANDLE_ERROR);
                    throw new IllegalAccessException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_ELASTIC_MSGHANDLE_ERROR));
                }
                // The second argument is cast to Map, so a value of another type fails here with
                // ClassCastException before the handler runs.
                elasticMsgHandler.handleMsg(methodArg[0], new ElasticAsyncWriter(helper),
                    (Map<String, Object>) methodArg[1]);
                break;
            case ANTQ:
                if (elasticAntQHandler == null || methodArg == null || methodArg.length != 2) {
                    LOGGER.e(AlipayLogCodes.ERROR_ELASTIC_ANTQHANDLE_ERROR);
                    throw new IllegalAccessException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_ELASTIC_ANTQHANDLE_ERROR));
                }
                elasticAntQHandler.handleAntq(methodArg[0], new ElasticAsyncWriter(helper),
                    (Map<String, Object>) methodArg[1]);
                break;
            // Any other type is ignored and no response is written to the AsyncContext.
            default:
                break;
        }
    }

    public ElasticMsgHandler getElasticMsgHandler() {
        return elasticMsgHandler;
    }

    public void setElasticMsgHandler(ElasticMsgHandler elasticMsgHandler) {
        this.elasticMsgHandler = elasticMsgHandler;
    }

    public ElasticAntQHandler getElasticAntQHandler() {
        return elasticAntQHandler;
    }

    public void setElasticAntQHandler(ElasticAntQHandler elasticAntQHandler) {
        this.elasticAntQHandler = elasticAntQHandler;
    }

}
