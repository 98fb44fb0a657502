/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.console.command.provider;

/** Names the application a console command means when none is given. */
public interface DefaultAppNameProvider {
    String getDefaultAppName();
}
