/*
 * Console commands that list the sofa service components registered for one application. `_ser` is
 * a short alias that calls `_service`. `_service` resolves the application and its runtime
 * context, then queries the component manager by service type. It prints the total and one line
 * per service with its bindings, health, state and name.
 */
package com.alipay.sofa.runtime.ce.integration.command;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.console.command.utils.ConsoleUtils;
import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;
import com.alipay.cloudengine.kernel.spi.cmd.CmdGroup;
import com.alipay.cloudengine.kernel.spi.cmd.ShortName;
import com.alipay.sofa.runtime.service.component.Service;
import com.alipay.sofa.runtime.service.component.ServiceComponent;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

import java.util.Collection;

import org.eclipse.osgi.framework.console.CommandInterpreter;

/**
 * _ser 命令
 *
 */
public class ServiceCommandProvider  extends SofaAbstractCommandProvider {
    public ServiceCommandProvider(SofaFramework sofaFramework) {
        super(sofaFramework);
    }

    @ShortName(name = "service")
    public void _ser(CommandInterpreter intp) {
        _service(intp);
    }

    @CmdDescriptrion(des = "查看sofa:service信息。", bnf = "[<app>]", group = CmdGroup.runtime)
    public void _service(CommandInterpreter intp) {
        // The command only works with a CECommandInterpreter, since the cast throws for any other
        // interpreter type.
        CECommandInterpreter ceintp = (CECommandInterpreter) intp;
        String appName = ConsoleUtils.selectApp(ceintp);
        if (appName == null) {
            return;
        }

        SofaRuntimeContext runtime = getSofaRuntimeContext(ceintp, appName);
        // A missing context was already reported by getSofaRuntimeContext, so the command just
        // ends.
        if (runtime == null) {
            return;
        }

        //get all sofa services
        Collection<ComponentInfo> services = runtime.getComponentManager()
                .getComponentInfosByType(ServiceComponent.SERVICE_COMPONENT_TYPE);
        int count = services.size();
        // The total is always printed; entries follow only when at least one service exists.
        ceintp.println("services = " + count);
        if (count > 0) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (ComponentInfo comp : services) {
                // The cast relies on every component of the service type being a ServiceComponent.
                Service service = ((ServiceComponent) comp).getService();
                // The counter is pre-incremented, so three services are labelled #1, #2 and #3 in
                // iteration order.
                sb.append("#").append(++i).append(" ");
                for (Binding binding : service.getBindings()) {
                    // A service with several bindings shows each name in its own brackets, e.g.
                    // "[a] [b] ".
                    sb.append("[").append(binding.getName()).append("]").append(" ");
                }
                sb.append("<").append(comp.isHealthy().isHealthy()).append(">").append(" ");
                sb.append("<").append(comp.getState().getDesc()).append(">").append(" ");
                sb.append(comp.getName().getName()).append("\n");
            }
            // The buffer is printed once after the loop rather than line by line.
            ceintp.println(sb.toString());
        }
    }
}
