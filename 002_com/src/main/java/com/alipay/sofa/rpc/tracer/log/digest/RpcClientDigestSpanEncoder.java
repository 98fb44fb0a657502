/*
 * Turns a finished client span into one digest log line. The line opens with the span's end time,
 * then takes fields in a fixed column order from string tags, numeric tags, the context's trace
 * and span ids and the span's start and end times, and ends with system and business baggage.
 * encode resets one builder held by the instance and has appendSlot fill it, so each call reuses
 * the same buffer. The two baggage methods are protected hooks that subclasses may override.
 */
package com.alipay.sofa.rpc.tracer.log.digest;

import com.alipay.common.tracer.core.appender.builder.XStringBuilder;
import com.alipay.common.tracer.core.appender.encoder.SpanEncoder;
import com.alipay.common.tracer.core.appender.self.Timestamp;
import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;

import java.io.IOException;
import java.util.Map;

public class RpcClientDigestSpanEncoder implements SpanEncoder<SofaTracerSpan> {

    /**
     * Reused by every encode call on this instance and cleared at the start of each.
     */
    private XStringBuilder xsb = new XStringBuilder();

    @Override
    public String encode(SofaTracerSpan span) throws IOException {
        // Without the reset, each line would carry the text of every earlier encoded span.
        xsb.reset();
        xsb.append(Timestamp.format(span.getEndTime()));
        appendSlot(xsb, span);
        return xsb.toString();
    }

    /**
     * Each append adds one column to the builder, and the final appendEnd closes the line. Callers
     * that pass their own builder get the same columns after whatever it already holds.
     */
    public void appendSlot(XStringBuilder xsb, SofaTracerSpan span) {
        SofaTracerSpanContext spanContext = span.getSofaTracerSpanContext();
        Map<String, String> tagsWithStr = span.getTagsWithStr();
        Map<String, Number> tagsWithNumber = span.getTagsWithNumber();

        // 0 appname
        xsb.append(tagsWithStr.get("local.app"));
        //1 traceid
        xsb.append(spanContext.getTraceId());
        //2 spanid
        xsb.append(spanContext.getSpanId());
        //3 service
        xsb.append(tagsWithStr.get("service"));
        //4 method
        xsb.append(tagsWithStr.get("method"));
        //5 protocol
        xsb.append(tagsWithStr.get("protocol"));
        //6 invoke.type
        xsb.append(tagsWithStr.get("invoke.type"));
        //7 remote.ip
        xsb.append(tagsWithStr.get("remote.ip"));
        //8 remote.app
        xsb.append(tagsWithStr.get("remote.app"));
        //9 remote.zone
        xsb.append(tagsWithStr.get("remote.zone"));
        //10 remote.idc
        xsb.append(tagsWithStr.get("remote.idc"));
        // remote.city
        xsb.append(tagsWithStr.get("remote.city"));

        //user.id
        xsb.append(tagsWithStr.get("user.id"));
        // result.code
        String resultCode = tagsWithStr.get("result.code");
        xsb.append(resultCode);

        //14 req.size
        long req = (Integer) CommonUtils.parseNum((Integer) tagsWithNumber.get("req.size"), 0);
        // A missing req.size becomes 0, written as "0B"; 512 gives "512B".
        xsb.append(req + "B");
        //15 resp.size
        int resp = CommonUtils.parseNum((Integer) tagsWithNumber.get("resp.size"), 0);
        xsb.append(resp + "B");
        //16 client.elapse.time
        long elapseTime = span.getEndTime() - span.getStartTime();
        // Total client time in milliseconds, for example start 1000 and end 1250 give "250ms".
        xsb.append(elapseTime + "ms");

        //17 client.conn.time
        long connTime = CommonUtils.parseNum(
            (Long) tagsWithNumber.get("client.conn.time"), 0L);
        // A missing connection time counts as 0, so the target-system column below then equals the
        // full elapsed time.
        xsb.append(connTime + "ms");
        //18 req.serialize
        int reqSerTime = CommonUtils.parseNum((Integer) tagsWithNumber
            .get("req.serialize.time"), 0);
        // The next column is elapsed minus connection time; 250ms elapsed with 40ms connecting
        // gives "210ms".
        xsb.append(reqSerTime + "ms");
        //19 target.system time
        xsb.append(elapseTime - connTime + "ms");

        //20 current.thread.name
        xsb.append(tagsWithStr.get("current.thread.name"));
        //21 router.record
        xsb.append(tagsWithStr.get("router.record"));
        //22 elastic.id
        xsb.append(tagsWithStr.get("elastic.id"));
        //23 is.elastic
        xsb.append(tagsWithStr.get("is.elastic"));
        //24 elastic.service.name
        xsb.append(tagsWithStr.get("elastic.service.name"));

        //25 local.client.ip
        xsb.append(tagsWithStr.get("local.client.ip"));
        //26 local.client.port
        xsb.append(StringUtils.defaultString(tagsWithNumber
            .get("local.client.port")));
        //27 local.zone
        xsb.append(tagsWithStr.get("local.zone"));

        // System baggage comes before business baggage, and business baggage is the last column.
        xsb.append(baggageSystemSerialized(spanContext));
        xsb.appendEnd(baggageSerialized(spanContext));

    }

    /**
     * Returns the context's serialized system baggage unchanged.
     */
    protected String baggageSystemSerialized(SofaTracerSpanContext spanContext) {
        return spanContext.getSysSerializedBaggage();
    }

    /**
     * Returns the context's serialized business baggage unchanged.
     */
    protected String baggageSerialized(SofaTracerSpanContext spanContext) {
        return spanContext.getBizSerializedBaggage();
    }
}
