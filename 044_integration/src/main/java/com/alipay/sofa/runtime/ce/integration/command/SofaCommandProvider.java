/*
 * Console commands for a sofa application: `_app` prints a count per component type, and `_config`
 * prints every sofa-config entry. `_setapp` sets the console's current application. `_cfg` and
 * `_sa` are aliases for `_config` and `_setapp`. `_app` and `_config` resolve the app with
 * ConsoleUtils.selectApp, while `_setapp` reads its argument directly. Each uses the inherited
 * getSofaRuntimeContext to check that the application's runtime exists.
 */
package com.alipay.sofa.runtime.ce.integration.command;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.console.command.utils.ConsoleUtils;
import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;
import com.alipay.cloudengine.kernel.spi.cmd.CmdGroup;
import com.alipay.cloudengine.kernel.spi.cmd.ShortName;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.ComponentManager;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

import java.util.Collection;
import java.util.Map;

import org.eclipse.osgi.framework.console.CommandInterpreter;

/**
 * sofa 相关指令
 *
 */
public class SofaCommandProvider extends SofaAbstractCommandProvider {


    public SofaCommandProvider(SofaFramework sofaFramework) {
        super(sofaFramework);
    }

    @CmdDescriptrion(des = "查看应用基本信息命令。", bnf = "[<app>] [<>]", group = CmdGroup.runtime)
    public void _app(CommandInterpreter intp) {
        CECommandInterpreter ceintp = (CECommandInterpreter) intp;
        String appName = ConsoleUtils.selectApp(ceintp);
        if (appName == null) {
            return;
        }
        SofaRuntimeContext sofaRuntimeContext = getSofaRuntimeContext(ceintp, appName);
        if (sofaRuntimeContext == null) {
            // This message is printed after the one the base class already printed, so a missing
            // runtime produces two lines.
            ceintp.println(appName + "的组件运行时不存在，请检查应用是否启动正常.");
            return;
        }
        ComponentManager componentManager = sofaRuntimeContext.getComponentManager();
        Collection<ComponentType> componentTypes = componentManager.getComponentTypes();

        // Output is one line per registered type in the form "<type name> = <count>". Each count
        // comes from a separate query to the component manager.
        for (ComponentType componentType : componentTypes) {
            Collection<ComponentInfo> componentInfos = componentManager
                .getComponentInfosByType(componentType);
            ceintp.println(componentType.getName() + " = " + componentInfos.size());

        }
    }

    @ShortName(name = "config")
    public void _cfg(CommandInterpreter intp) {
        _config(intp);
    }

    @CmdDescriptrion(des = "查看应用sofa-config信息命令。", bnf = "[<app>]", group = CmdGroup.runtime)
    public void _config(CommandInterpreter intp) {
        CECommandInterpreter ceintp = (CECommandInterpreter) intp;
        String appName = ConsoleUtils.selectApp(ceintp);
        if (appName == null) {
            return;
        }

        SofaRuntimeContext sofaRuntimeContext = getSofaRuntimeContext(ceintp, appName);
        if (sofaRuntimeContext == null) {
            ceintp.println(appName + "不存在，请检查应用是否启动正常.");
            return;
        }

        //get config
        Map<String, String> sofaConfig = sofaRuntimeContext.getAppConfiguration().getConfig();
        // A null config map ends the command with its own message instead of printing an empty
        // list.
        if (sofaConfig == null) {
            ceintp.println(appName + "的sofaconfig不存在，请检查应用是否启动正常.");
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Entries are printed in the map's own iteration order as "key = value", one per line.
        for (Map.Entry<String, String> entry : sofaConfig.entrySet()) {
            sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }
        ceintp.println(sb.toString());
    }

    @ShortName(name = "setapp")
    public void _sa(CommandInterpreter intp) {
        _setapp(intp);
    }

    @CmdDescriptrion(des = "设置当前app的指令。", bnf = "<app>", group = CmdGroup.common)
    public void _setapp(CommandInterpreter intp) {

        CECommandInterpreter ceintp = (CECommandInterpreter) intp;

        // Unlike the other commands, this takes the raw first argument and does not fall back to
        // selectApp.
        String appName = intp.nextArgument();
        if (null == appName || "".equals(appName)) {
            intp.println("请设置app");
        } else {
            // The name "ce", in any letter case, is always accepted without a runtime lookup. Any
            // other name is accepted only if its runtime context exists. For example, "setapp CE"
            // sets the app to "CE" exactly as typed.
            SofaRuntimeContext sofaRuntimeContext = "ce".equalsIgnoreCase(appName) ? null
                : getSofaRuntimeContext(ceintp, appName);
            //check whether exist app
            if (sofaRuntimeContext != null || "ce".equalsIgnoreCase(appName)) {
                ceintp.setApp(appName);
            } else {
                // For an unknown name, this line follows the base class's own "not found" message.
                ceintp.println("没有找到app:" + appName);
            }
        }
    }
}
