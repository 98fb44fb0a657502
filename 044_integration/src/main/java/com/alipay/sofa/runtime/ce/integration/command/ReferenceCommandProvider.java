/*
 * Console commands that list the sofa reference components registered for one application. `_ref`
 * only forwards to `_reference`, so both names run the same logic. `_reference` picks the
 * application with ConsoleUtils.selectApp and resolves its runtime context through the inherited
 * getSofaRuntimeContext. It then prints a count and one summary line per reference.
 */
package com.alipay.sofa.runtime.ce.integration.command;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.console.command.utils.ConsoleUtils;
import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;
import com.alipay.cloudengine.kernel.spi.cmd.CmdGroup;
import com.alipay.cloudengine.kernel.spi.cmd.ShortName;
import com.alipay.sofa.runtime.service.component.Reference;
import com.alipay.sofa.runtime.service.component.ReferenceComponent;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

import java.util.Collection;

import org.eclipse.osgi.framework.console.CommandInterpreter;

/**
 * _ref 命令
 *
 */
public class ReferenceCommandProvider extends SofaAbstractCommandProvider {

    public ReferenceCommandProvider(SofaFramework sofaFramework) {
        super(sofaFramework);
    }

    @ShortName(name = "reference")
    public void _ref(CommandInterpreter intp) {
        _reference(intp);
    }

    @CmdDescriptrion(des = "查看sofa:reference信息。", bnf = "[<app>]", group = CmdGroup.runtime)
    public void _reference(CommandInterpreter intp) {
        // The cast requires the console to pass a CECommandInterpreter; any other interpreter
        // fails here with a ClassCastException.
        CECommandInterpreter ceintp = (CECommandInterpreter) intp;
        String appName = ConsoleUtils.selectApp(ceintp);
        // With no application selected, the command stops without printing anything itself.
        if (appName == null) {
            return;
        }

        SofaRuntimeContext sofaRuntimeContext = getSofaRuntimeContext(ceintp, appName);
        // The base class has already printed the "not found" message for a missing context, so
        // this only returns.
        if (sofaRuntimeContext == null) {
            return;
        }

        //get all sofa references
        Collection<ComponentInfo> references = sofaRuntimeContext.getComponentManager()
            .getComponentInfosByType(ReferenceComponent.REFERENCE_COMPONENT_TYPE);
        int count = references.size();
        // The count header is printed even when it is zero; the per-component list below is
        // skipped in that case.
        ceintp.println("references = " + count);
        if (count > 0) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (ComponentInfo comp : references) {
                // The cast holds only because components registered under the reference type are
                // ReferenceComponent instances.
                Reference reference = ((ReferenceComponent) comp).getReference();
                // Each entry reads like "#1 [binding] <true> <state> name", with one bracketed
                // name per binding and numbering starting at 1.
                sb.append("#").append(++i).append(" ");
                for (Binding binding : reference.getBindings()) {
                    sb.append("[").append(binding.getName()).append("]").append(" ");
                }
                sb.append("<").append(comp.isHealthy().isHealthy()).append(">").append(" ");
                sb.append("<").append(comp.getState().getDesc()).append(">").append(" ");
                sb.append(comp.getName().getName()).append("\n");
            }
            // The whole list goes out in a single println, and the last entry's newline leaves a
            // trailing blank line.
            ceintp.println(sb.toString());
        }
    }
}
