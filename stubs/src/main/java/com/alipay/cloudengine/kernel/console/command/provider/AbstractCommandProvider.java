/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.console.command.provider;

import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;
import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;

import java.lang.reflect.Method;

/** Builds the help text from the commands' descriptions. */
public abstract class AbstractCommandProvider implements CECommandProvider {
    @Override
    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        for (Method method : getClass().getMethods()) {
            CmdDescriptrion description = method.getAnnotation(CmdDescriptrion.class);
            if (description != null && method.getName().startsWith("_")) {
                sb.append("\t").append(method.getName().substring(1)).append(" ")
                    .append(description.bnf()).append(" - ").append(description.des()).append("\n");
            }
        }
        return sb.toString();
    }
}
