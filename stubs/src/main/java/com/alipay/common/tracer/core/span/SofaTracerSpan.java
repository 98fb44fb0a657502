/* Stand-in for the tracer's span: operation, times, string/number/boolean tags and baggage. */
package com.alipay.common.tracer.core.span;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SofaTracerSpan {

    private final String                 operationName;

    private final SofaTracerSpanContext  spanContext;

    private final long                   startTime;

    private volatile long                endTime;

    private final Map<String, String>    tagsWithStr    = new ConcurrentHashMap<String, String>();

    private final Map<String, Number>    tagsWithNumber = new ConcurrentHashMap<String, Number>();

    private final Map<String, Boolean>   tagsWithBool   = new ConcurrentHashMap<String, Boolean>();

    public SofaTracerSpan(String operationName, SofaTracerSpanContext spanContext) {
        this.operationName = operationName;
        this.spanContext = spanContext;
        this.startTime = System.currentTimeMillis();
    }

    public String getOperationName() {
        return operationName;
    }

    public SofaTracerSpanContext getSofaTracerSpanContext() {
        return spanContext;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Only stamps the end time in this stub; the tracer's span also hands itself to its tracer to
     * be reported when finished.
     */
    public void finish() {
        endTime = System.currentTimeMillis();
    }

    /** a null value takes the tag away */
    public SofaTracerSpan setTag(String key, String value) {
        // The tracer's span skips a blank key or value instead; here only a null key is skipped,
        // and a blank value is stored.
        if (key != null) {
            if (value == null) {
                tagsWithStr.remove(key);
            } else {
                tagsWithStr.put(key, value);
            }
        }
        return this;
    }

    public SofaTracerSpan setTag(String key, Number value) {
        if (key != null && value != null) {
            tagsWithNumber.put(key, value);
        }
        return this;
    }

    public SofaTracerSpan setTag(String key, boolean value) {
        if (key != null) {
            tagsWithBool.put(key, value);
        }
        return this;
    }

    public Map<String, String> getTagsWithStr() {
        return tagsWithStr;
    }

    public Map<String, Number> getTagsWithNumber() {
        return tagsWithNumber;
    }

    public Map<String, Boolean> getTagsWithBool() {
        return tagsWithBool;
    }

    public SofaTracerSpan setBaggageItem(String key, String value) {
        spanContext.setBizBaggageItem(key, value);
        return this;
    }

    public String getBaggageItem(String key) {
        return spanContext.getBizBaggageItem(key);
    }
}
