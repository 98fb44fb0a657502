/* Stand-in for the tracer's log line builder: values joined by a separator (',' by default). */
package com.alipay.common.tracer.core.appender.builder;

public class XStringBuilder {

    public static final char    DEFAULT_SEPARATOR = ',';

    private final StringBuilder sb                = new StringBuilder(256);

    private final char          separator;

    public XStringBuilder() {
        this(DEFAULT_SEPARATOR);
    }

    public XStringBuilder(char separator) {
        this.separator = separator;
    }

    public XStringBuilder reset() {
        sb.setLength(0);
        return this;
    }

    public XStringBuilder append(String value) {
        sb.append(value == null ? "" : value).append(separator);
        return this;
    }

    public XStringBuilder append(long value) {
        sb.append(value).append(separator);
        return this;
    }

    public XStringBuilder append(int value) {
        sb.append(value).append(separator);
        return this;
    }

    public XStringBuilder appendEnd(String value) {
        sb.append(value == null ? "" : value).append('\n');
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
