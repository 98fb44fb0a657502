/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.cmd;

import org.eclipse.osgi.framework.console.CommandProvider;

/** Console commands: each public method _name(CommandInterpreter) is the command "name". */
public interface CECommandProvider extends CommandProvider {
}
