/*
 * Configures logging for a module from files found through the module class loader, preferring
 * conf/log4j.xml over conf/log4j2.xml, so only the log4j file is applied when both exist. For
 * log4j, the XML text is read whole, its ${...} placeholders are substituted from the module
 * config, and the result is fed to DOMConfigurator against the global logger repository. For
 * log4j2, the classes the module loader sees are reached by reflection, each config entry is put
 * into ThreadContext, and Configurator.initialize is given the file URL. With neither file
 * present, only a warning is logged.
 */
package com.alipay.sofa.dynamic.module.bridge.log;

import com.alipay.sofa.dynamic.module.log.DynamicLogger;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * @Description 日志配置加载
 */
public class LogConfigurator {

    public static final String DEFAULT_LOG4J_PATH = "conf/log4j.xml";
    public static final String DEFAULT_LOG4J2_PATH = "conf/log4j2.xml";

    public void configure(ModuleRuntimeManager moduleRuntimeManager) throws Exception {

        ClassLoader oldClassloader = Thread.currentThread().getContextClassLoader();
        try {
            // Both lookups go through the module class loader, so what is found depends on that
            // loader and not on the thread's context loader.
            URL log4jUrl = moduleRuntimeManager.getModuleClassLoader()
                    .getResource(LogConfigurator.DEFAULT_LOG4J_PATH);
            if (log4jUrl != null) {
                DOMConfigurator domConfigurator = new DOMConfigurator();
                Reader reader = convertVariables(moduleRuntimeManager.getModuleConfig(), log4jUrl);
                domConfigurator.doConfigure(reader, LogManager.getLoggerRepository());
                DynamicLogger.commandInfo(">>> Config " + DEFAULT_LOG4J_PATH + " success");
            } else {
                // 获取log4j2.xml
                URL log4j2Url = moduleRuntimeManager.getModuleClassLoader()
                        .getResource(LogConfigurator.DEFAULT_LOG4J2_PATH);
                if (log4j2Url != null) {
                    // 获取模块配置信息
                    Properties properties = moduleRuntimeManager.getModuleConfig();
                    // 设置缓存到log4j2的ThreadContext中
                    Class<?> threadContextClass = moduleRuntimeManager.getModuleClassLoader()
                            .loadClass("org.apache.logging.log4j.ThreadContext");
                    Method putMethod = threadContextClass.getMethod("put", String.class,
                            String.class);
                    for (Object key : properties.keySet()) {
                        putMethod.invoke(null, key.toString(), properties.getProperty(key.toString()));
                    }
                    String log4j2Config = log4j2Url.toString();
                    Class configuratorClass = moduleRuntimeManager.getModuleClassLoader()
                            .loadClass("org.apache.logging.log4j.core.config.Configurator");
                    Method initializeMethod = configuratorClass.getMethod("initialize", String.class, ClassLoader.class, String.class);
                    // Arguments follow Configurator.initialize(name, loader, configLocation): the
                    // name labels the logger context, and the location is the found file's URL
                    // string, such as a file: or jar: URL.
                    initializeMethod.invoke(null, "sofa-dynamic-module-log4j2", moduleRuntimeManager.getModuleClassLoader(), log4j2Config);
                    DynamicLogger.commandInfo(">>> Config " + DEFAULT_LOG4J2_PATH + " success");
                } else {
                    DynamicLogger.commandWarn(">>> Neither " + DEFAULT_LOG4J_PATH + " nor " + DEFAULT_LOG4J2_PATH + " find, no log config");
                }
            }
        } finally {
            // Restores the context class loader captured on entry, whatever the reflective log4j2
            // calls may have done to it.
            Thread.currentThread().setContextClassLoader(oldClassloader);
        }
    }


    private Reader convertVariables(Properties properties, URL url) {

        // 将log4j.xml解析为字符串
        String fileString;
        try {
            // The config is read as UTF-8 straight from its URL, whether it is a plain file or
            // an entry inside an archive.
            fileString = IOUtils.toString(url, Charset.forName("UTF-8"));
        } catch (IOException e) {
            // An unreadable config aborts configuration with an unchecked exception that carries
            // only the I/O message.
            throw new RuntimeException("read logFile To String error! detial ["+e.getMessage()+"]");
        }
        // 把所有${} 替换成模块中的配置文件中获取到的值
        fileString = subst(fileString, properties);
        // 转为reader
        return new StringReader(fileString);
    }

    protected String subst(final String value, final Properties props) {
        try {
            // For each ${key}, substVars tries the system property first, then props, and
            // substitutes recursively; with app.dir=logs/a, "${app.dir}/x.log" becomes
            // "logs/a/x.log", and an unknown key becomes empty. An unclosed ${ throws, and the
            // text is then returned unchanged.
            return OptionConverter.substVars(value, props);
        } catch (java.lang.IllegalArgumentException e) {
            LogLog.warn("Could not perform variable substitution.", e);
            return value;
        }
    }
}
