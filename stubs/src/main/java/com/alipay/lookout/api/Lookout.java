/* Stand-in for the metrics registry client. */
package com.alipay.lookout.api;

public class Lookout {
}
