/* Stand-in for the tracer's span-to-log-line encoder. */
package com.alipay.common.tracer.core.appender.encoder;

import java.io.IOException;

public interface SpanEncoder<T> {

    String encode(T span) throws IOException;
}
