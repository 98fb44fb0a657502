/*
 * XFire servlet channel whose client-side send goes through MonitoredHttpMessageSender. It records
 * the HTTP status code on the message context, rejects some error statuses with a runtime
 * exception, and passes any response message to the endpoint. I/O failures are logged and rethrown
 * as XFireException, and the sender is always closed.
 */
package com.alipay.sofa.rpc.remoting.ws.res;

import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;

import java.io.IOException;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.XFireException;
import org.codehaus.xfire.XFireRuntimeException;
import org.codehaus.xfire.exchange.InMessage;
import org.codehaus.xfire.exchange.OutMessage;
import org.codehaus.xfire.transport.http.AbstractMessageSender;
import org.codehaus.xfire.transport.http.HttpTransport;
import org.codehaus.xfire.transport.http.XFireServletChannel;

/**
 * 添加类似 res 监控 http服务调用
 *
 * 
 */
public class MonitoredXFireServletChannel extends XFireServletChannel {

    private static final Log LOGGER = LogFactory.getLog(MonitoredXFireServletChannel.class);

    public MonitoredXFireServletChannel(String uri, HttpTransport transport) {
        super(uri, transport);
    }

    @Override
    protected void sendViaClient(MessageContext context, OutMessage message) throws XFireException {
        AbstractMessageSender sender = new MonitoredHttpMessageSender(message, context);

        try {
            sender.open();
            sender.send();

            int statusCode = sender.getStatusCode();
            // The status is stored before it is checked, so a rejected call still leaves its code
            // on the context.
            context.setProperty("http.status.code", new Integer(statusCode));

            //status code 500 normally for fault
            if (statusCode != 500
                && ((statusCode >= 400 && statusCode < 600) || statusCode == 301)) {
                LOGGER.e(AlipayLogCodes.ERROR_WS_MONITOR_1, statusCode,sender.getUri());
                throw new XFireRuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_WS_MONITOR_1, statusCode,
                    sender.getUri()));
            }

            if (sender.hasResponse()) {
                InMessage inMessage = sender.getInMessage();
                // Attaching this channel to the incoming message lets the endpoint tie the reply
                // to the channel it arrived on.
                inMessage.setChannel(this);
                getEndpoint().onReceive(context, inMessage);
            }
        } catch (IOException e) {
            // Only I/O failures are caught here; the runtime exception from the status check
            // propagates unchanged.
            LOGGER.e(e, AlipayLogCodes.ERROR_WS_MONITOR_2);
            throw new XFireException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_WS_MONITOR_2), e);
        } finally {
            // Runs on every path, including a rejected status, so the connection is always
            // released.
            sender.close();
        }
    }
}
