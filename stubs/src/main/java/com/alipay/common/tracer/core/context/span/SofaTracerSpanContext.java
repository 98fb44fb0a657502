/* Stand-in for the tracer's span context: trace id, span id and the system and business baggage. */
package com.alipay.common.tracer.core.context.span;

import java.util.LinkedHashMap;
import java.util.Map;

public class SofaTracerSpanContext {

    private final String              traceId;

    private final String              spanId;

    private final Map<String, String> sysBaggage = new LinkedHashMap<String, String>();

    private final Map<String, String> bizBaggage = new LinkedHashMap<String, String>();

    public SofaTracerSpanContext(String traceId, String spanId) {
        this.traceId = traceId;
        this.spanId = spanId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public Map<String, String> getSysBaggage() {
        return sysBaggage;
    }

    public Map<String, String> getBizBaggage() {
        return bizBaggage;
    }

    public void setBizBaggageItem(String key, String value) {
        bizBaggage.put(key, value);
    }

    public String getBizBaggageItem(String key) {
        return bizBaggage.get(key);
    }

    public void setSysBaggageItem(String key, String value) {
        sysBaggage.put(key, value);
    }

    public String getSysBaggageItem(String key) {
        return sysBaggage.get(key);
    }

    private static String serialize(Map<String, String> baggage) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : baggage.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        return sb.toString();
    }

    public String getBizSerializedBaggage() {
        return serialize(bizBaggage);
    }

    public String getSysSerializedBaggage() {
        return serialize(sysBaggage);
    }
}
