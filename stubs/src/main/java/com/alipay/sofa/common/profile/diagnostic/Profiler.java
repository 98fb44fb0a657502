/* Stand-in for the call profiler. */
package com.alipay.sofa.common.profile.diagnostic;

public class Profiler {
}
