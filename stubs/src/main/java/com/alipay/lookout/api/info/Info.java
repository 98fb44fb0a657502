/* Stand-in for the metrics registry client. */
package com.alipay.lookout.api.info;

public class Info {
}
