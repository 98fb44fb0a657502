/*
 * Shared base for the sofa console commands: it holds the SofaFramework passed in by each subclass
 * constructor. It looks up an application's runtime context by name, printing a "not found"
 * message to the console when the lookup returns null.
 */
package com.alipay.sofa.runtime.ce.integration.command;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.console.command.provider.AbstractCommandProvider;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

public abstract class SofaAbstractCommandProvider extends AbstractCommandProvider {

    private SofaFramework sofaFramework;

    public SofaAbstractCommandProvider(SofaFramework sofaFramework) {
        this.sofaFramework = sofaFramework;
    }

    /**
     * Returns the context or null; callers only need to stop on null, because the message has
     * already been printed here.
     */
    protected SofaRuntimeContext getSofaRuntimeContext(CECommandInterpreter ceCommandInterpreter, String appName) {
        SofaRuntimeContext sofaRuntimeContext = sofaFramework.getSofaRuntimeContext(appName);
        if (sofaRuntimeContext == null) {
            ceCommandInterpreter.println(appName + "不存在，请检查应用是否启动正常..");
        }
        return sofaRuntimeContext;
    }

}
