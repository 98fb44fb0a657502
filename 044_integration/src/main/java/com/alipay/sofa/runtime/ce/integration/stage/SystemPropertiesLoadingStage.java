/*
 * Loads an application's properties-format files from its config directory, lets non-empty JVM
 * system properties override them, and publishes the merged map on the install artifact. process
 * calls loadConfig, which first merges the files, then applies -D overrides to keys found in them.
 * It then fills blank keys declared as String fields of SofaConfigurationConstants from -D values,
 * and finally copies ShareMiddlewareConstants keys into JVM system properties where unset. The
 * merged map must contain app_name; it becomes the artifact's app name and seeds a
 * DefaultSofaEnvironment stored under SOFA-PROFILE-ENV.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.ce.integration.environment.DefaultSofaEnvironment;
import com.alipay.sofa.runtime.ce.integration.environment.SofaEnvironment;
import com.alipay.sofa.runtime.common.ShareMiddlewareConstants;
import com.alipay.sofa.runtime.common.SofaConfigurationConstants;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.google.common.base.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.util.Assert;

/**
 * Description:
 * Load sofa configuration file.
 *
 */

public class SystemPropertiesLoadingStage implements PipelineStage {
    

    private static final String CONFIG_DIR = "config";

    /**
     * Load sofa configuration file.
     *
     * @param installArtifact
     * @throws DeploymentException
     */
    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName() + " SystemPropertiesLoadingStage Start +++++++++++++++++");
        // The directory is the artifact root plus config; if it is not a directory, the files
        // contribute no entries.
        Map<String, String> properties = loadConfig(installArtifact.getArtifactFS().getFile().getAbsolutePath() + File.separator + CONFIG_DIR);
        String appName = properties.get("app_name");
        if (Strings.isNullOrEmpty(appName)) {
            throw new DeploymentException("Application " + installArtifact.getAppName() + "'s SOFA configuration doesn't has property which key is app_name!");
        }
        
        // Set after loadConfig, so this value replaces any file or -D value for the same key.
        properties.put("sofa_runtime_spring_major_version", "4");
        // Renamed only after validation, so the end log prints the configured name instead of the
        // original one.
        installArtifact.setAppName(appName);
        installArtifact.setProperty("SYSTEM_PROPERTIES", properties);
        SofaEnvironment sofaEnvironment = new DefaultSofaEnvironment();
        sofaEnvironment.initSofaRuntimeEnv(properties);
        installArtifact.setProperty("SOFA-PROFILE-ENV", sofaEnvironment);
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName() + " SystemPropertiesLoadingStage End +++++++++++++++++");
    }

    protected Map<String, String> loadConfig(String configDir) throws DeploymentException {
        File dir = new File(configDir);
        Map<String, String> properties = new HashMap<String, String>();
        if (dir.isDirectory()) {
            // File.list gives no fixed order, so when two files define the same key, whichever is
            // listed later wins.
            for (String name : dir.list()) {
                // All three extensions are parsed with Properties.load, so each must use
                // properties syntax.
                if (name.endsWith(".config") || name.endsWith(".ini") || name.endsWith(".properties")) {
                    File file = new File(dir, name);
                    Properties props = new Properties();
                    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                        props.load(in);
                    } catch (IOException e) {
                        // One unreadable file aborts the whole deployment instead of being
                        // skipped.
                        throw new DeploymentException("loadConfig got a IOException", e);
                    }
                    for (Map.Entry<Object, Object> prop : props.entrySet()) {
                        properties.put(prop.getKey().toString(), prop.getValue().toString());
                    }
                }
            }
        }
        // A -D value replaces a file value only when it is non-empty; e.g. file a=1 with -Da=
        // keeps 1, while -Da=2 gives 2.
        Map<String, String> ret = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            String sysValue = System.getProperty(key);
            if (sysValue != null && sysValue.length() > 0) {
                SofaLogger.DEFAULT_LOG.warn("Find key [" + key + "] in Java -D argument, use system value [" + sysValue + "] replace the original value [" + value + "]");
                value = sysValue;
            }
            ret.put(key, value);
        }

        // Declared keys that are missing or empty in the files are taken from -D; keys with
        // non-empty file values were already handled by the override loop.
        for (String declaredConfigurationKey : getAllDeclaredConfigurationConstants(SofaConfigurationConstants.class)) {
            String sysValue = System.getProperty(declaredConfigurationKey);
            String originValue = ret.get(declaredConfigurationKey);
            if (sysValue != null && sysValue.length() > 0 && (originValue == null || originValue.length() == 0)) {
                SofaLogger.DEFAULT_LOG.warn("Find key [" + declaredConfigurationKey + "] in Java -D argument, use system value [" + sysValue + "] replace the original value.");
                ret.put(declaredConfigurationKey,sysValue);
            }
        }
        // Unlike the steps above, this changes JVM-wide system properties, not just the returned
        // map.
        initMultiTenantProperties(ret, getAllDeclaredConfigurationConstants(ShareMiddlewareConstants.class));
        return ret;
    }

    /**
     * Collects the values of declared String-typed fields; passing the class as the receiver suits
     * static fields, and fields that cannot be accessed are skipped. A field holding null is added
     * as null, which initMultiTenantProperties later skips.
     */
    protected List<String> getAllDeclaredConfigurationConstants(Class<?> clazz) {
        Field[] fields = clazz.getDeclaredFields();
        List<String> result = new ArrayList<String>();
        for (Field field : fields) {
            if (field.getType().equals(String.class)) {
                try {
                    result.add((String) field.get(clazz));
                } catch (IllegalAccessException e) {
                    // ignore
                }
            }
        }
        return result;
    }

    /**
     * Returns without touching system properties when either the merged map or the key list is
     * empty.
     */
    protected void initMultiTenantProperties(Map<String, String> result, List<String> systemPropertyKeyList){
        if(result == null || result.size() == 0){
            return;
        }

        if(systemPropertyKeyList == null || systemPropertyKeyList.size() == 0){
            return;
        }

        for (String systemPropertyKey : systemPropertyKeyList) {
            if(Strings.isNullOrEmpty(systemPropertyKey)){
                continue;
            }

            String existedSysValue = System.getProperty(systemPropertyKey);

            String configValue = result.get(systemPropertyKey);

            // Keys the config does not define pass a null config value, which initTenantProperties
            // ignores.
            initTenantProperties(systemPropertyKey, existedSysValue, configValue);
        }
        
        final String ENV_KEY = "com.alipay.env";
        final String SHARE = "shared";
        // Only logs; calling equalsIgnoreCase on the constant handles an unset property and
        // matches any letter case.
        if(SHARE.equalsIgnoreCase(System.getProperty(ENV_KEY))) {
            SofaLogger.DEFAULT_LOG.warn("Current environment is shared middleware.");
        }
    }

    /**
     * An existing non-empty system property always wins; otherwise a non-empty configured value is
     * written. E.g. an unset key with config value x becomes x, while a key already set to y stays
     * y.
     */
    private void initTenantProperties(String key, String existedSystemValue, String configedValue) {

        Assert.isTrue(!Strings.isNullOrEmpty(key));

        if (Strings.isNullOrEmpty(existedSystemValue)) {
            if (!Strings.isNullOrEmpty(configedValue)) {
                System.setProperty(key, configedValue);
                SofaLogger.DEFAULT_LOG.warn("System value are set by  key["+ key + "] and value[" + configedValue + "] in sofa-config.properties ");
            }
        }else{
            SofaLogger.DEFAULT_LOG.warn("Existed System value key["+ key + "] and value[" + existedSystemValue + "],ignore configed value[" + configedValue + "]");
        }
    }
}
