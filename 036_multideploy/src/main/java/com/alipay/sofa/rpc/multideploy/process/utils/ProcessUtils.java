/*
 * Builds a timeout error message naming the called method and each argument's runtime class,
 * writing null for a null argument.
 */
package com.alipay.sofa.rpc.multideploy.process.utils;

import java.lang.reflect.Method;

public class ProcessUtils {

    public static String createErrorMsg(Method method, Object[] arguments){
        StringBuilder sb = new StringBuilder();
        sb.append("Rpc To Jvm Timeout Exception!").append("Method: ").append(method.getName()).append(", Arguments: [");
        // For example, arguments {"a", null} give "[class java.lang.String,null]"; a null array
        // throws here.
        for(Object argument: arguments){
            if(argument != null){
                sb.append(argument.getClass()).append(",");
            }else{
                sb.append("null,");
            }
        }
        // drop the trailing comma
        if(arguments.length > 0){
            sb.setLength(sb.length()-1);
        }
        sb.append("]");

        return sb.toString();
    }
}
