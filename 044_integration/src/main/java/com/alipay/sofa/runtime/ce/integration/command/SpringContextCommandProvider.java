/*
 * Console commands that list an application's Spring context components. `_ctx` forwards to
 * `_context`, which resolves the application and its runtime context in the same way as the other
 * sofa commands. It then prints a count followed by one line per context. Unlike the service and
 * reference listings, there are no bindings to show, so each line carries only the index, health,
 * state and component name.
 */
package com.alipay.sofa.runtime.ce.integration.command;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.console.command.utils.ConsoleUtils;
import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;
import com.alipay.cloudengine.kernel.spi.cmd.CmdGroup;
import com.alipay.cloudengine.kernel.spi.cmd.ShortName;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spring.SpringComponent;

import java.util.Collection;

import org.eclipse.osgi.framework.console.CommandInterpreter;

/**
 * _ctx 命令
 *
 */
public class SpringContextCommandProvider  extends SofaAbstractCommandProvider {

    public SpringContextCommandProvider(SofaFramework sofaFramework) {
        super(sofaFramework);
    }

    @ShortName(name = "context")
    public void _ctx(CommandInterpreter intp) {
        _context(intp);
    }

    @CmdDescriptrion(des = "查看加载spring上下文信息。", bnf = "[<app>]", group = CmdGroup.runtime)
    public void _context(CommandInterpreter intp) {
        CECommandInterpreter ceintp = (CECommandInterpreter) intp;
        String appName = ConsoleUtils.selectApp(ceintp);
        if (appName == null) {
            return;
        }

        // A null context has already been reported by the base class, so the command returns
        // quietly.
        SofaRuntimeContext sofaRuntimeContext = getSofaRuntimeContext(ceintp, appName);
        if (sofaRuntimeContext == null) {
            return;
        }

        //get all sofa spring context
        Collection<ComponentInfo> springContexts = sofaRuntimeContext
            .getComponentManager().getComponentInfosByType(
                        SpringComponent.SPRING_COMPONENT_TYPE);
        int count = springContexts.size();
        // The header line appears even when no Spring contexts exist.
        ceintp.println("springContexts = " + count);
        if (count > 0) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (ComponentInfo comp : springContexts) {
                // A line reads like "#2 <false> <state> name", numbered from 1 in the collection's
                // iteration order.
                sb.append("#").append(++i).append(" ");
                sb.append("<").append(comp.isHealthy().isHealthy()).append(">").append(" ");
                sb.append("<").append(comp.getState().getDesc()).append(">").append(" ");
                // The trailing newline on the last entry plus println leaves one blank line at the
                // end of the output.
                sb.append(comp.getName().getName()).append("\n");
            }
            ceintp.println(sb.toString());
        }
    }

}
