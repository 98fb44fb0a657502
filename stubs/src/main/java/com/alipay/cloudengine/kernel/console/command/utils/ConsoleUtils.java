/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.console.command.utils;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;

public class ConsoleUtils {
    /**
     * The application a command is for: its argument, else the one set by setapp, else the
     * default one; null (with a message) when none is known.
     */
    public static String selectApp(CECommandInterpreter interpreter) {
        String appName = interpreter.nextArgument();
        if (isEmpty(appName)) {
            appName = interpreter.getApp();
        }
        if (isEmpty(appName)) {
            appName = interpreter.getDefaultAppName();
        }
        if (isEmpty(appName)) {
            interpreter.println("Please name the application, or set it with setapp <app>.");
            return null;
        }
        return appName;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
