/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.console.command.interpreter;

import org.eclipse.osgi.framework.console.CommandInterpreter;

public interface CECommandInterpreter extends CommandInterpreter {
    void setApp(String appName);

    String getApp();

    /** The default provider's application name, or "" when there is none. */
    String getDefaultAppName();
}
