/* Stand-in for the tracer's time stamp format of log lines. */
package com.alipay.common.tracer.core.appender.self;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Timestamp {

    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }
}
