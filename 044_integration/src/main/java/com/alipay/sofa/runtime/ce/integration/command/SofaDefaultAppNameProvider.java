/*
 * Supplies the console's default application. The application name is chosen only when the global
 * SofaFramework holder is set and exactly one sofa application is registered.
 */
package com.alipay.sofa.runtime.ce.integration.command;

import com.alipay.cloudengine.kernel.console.command.provider.DefaultAppNameProvider;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;

import java.util.Set;

public class SofaDefaultAppNameProvider implements DefaultAppNameProvider {

    private static final String EMPTY_APP_NAME = "";

    @Override
    public String getDefaultAppName() {
        SofaFramework sofaFramework = SofaFrameworkHolder.sofaFramework;
        if (sofaFramework != null) {
            //get all sofa app names
            Set<String> appNames = sofaFramework.getSofaFrameworkAppNames();
            // Exactly one app is needed for an unambiguous default; zero apps or several apps both
            // yield EMPTY_APP_NAME.
            if (appNames.size() == 1) {
                return appNames.iterator().next();
            } else {
                return EMPTY_APP_NAME;
            }
        } else {
            return EMPTY_APP_NAME;
        }
    }
}
