/*
 * Shared string constants for dynamic modules: manifest attribute names, relative paths inside a
 * module, configuration keys and their defaults. Several paths are joined with File.separator when
 * the class loads, so their values depend on the platform, for example "META-INF/MANIFEST.MF" on
 * Unix and "META-INF\MANIFEST.MF" on Windows.
 */
package com.alipay.sofa.dynamic.module.spi.module;

import java.io.File;

public class ModuleConstants {
    /**
     * Prefix for URL strings that point at the local file system; the default base path below also
     * starts with it.
     */
    public static final String FILE_PROTOCOL                                     = "file:";

    public static final String MODULE_MANIFEST                                   = "META-INF"
                                                                                     + File.separator
                                                                                     + "MANIFEST.MF";

    public static final String SPRING_DIR                                        = "classes"
                                                                                     + File.separator
                                                                                     + "spring";

    /**
     * Two relative entries, "classes" and "lib", in that order; each is a plain name with no
     * separator.
     */
    public static final String[] MODULE_CLASSPATH                                = { "classes",
            "lib"                                                               };

    /**
     * Attribute names read from a module manifest; all three share the "Dynamic-Module-" prefix.
     */
    public static final String MODULE_TYPE                                       = "Dynamic-Module-Type";

    public static final String MODULE_NAME                                       = "Dynamic-Module-Name";

    public static final String MODULE_VERSION                                    = "Dynamic-Module-Version";

    /**
     * Joins name parts; ModuleDescriptor uses it to build unique names such as "foo_1.0".
     */
    public static final String MODULE_SPLIT                                      = "_";

    public static final String MODULE_PROPERTIES_PREFIX                          = "module_";

    public static final String MODULE_DEFAULT_ENV                                = "dev";

    public static final String MODULE_PROPERTIES_SUFFIX                          = ".properties";

    public static final String MODULE_TENANT_CONFIG                              = "conf"
                                                                                     + File.separator
                                                                                     + "tenant";

    public static final String MODULE_TENANT_CONFIG_DEFAULT                      = "tenant_conf";

    /**
     * From here down, constants are configuration property names in lower snake case; where a
     * default exists, it follows its key directly and is held as a String.
     */
    public static final String MODULE_ENFORCE_ON_TENANT_ENV_KEY                  = "module_enforce_on_tenant_env";

    public static final String ALLOW_BEAN_DEFINITION_OVERRIDING_KEY              = "allow_bean_definition_overriding";

    public static final String MODULE_UNINSTALL_NOT_ON_NOT_ACTIVATED             = "module_uninstall_not_on_activated";

    public static final String USE_ACE_CLASSLOADER_AS_DELEGATE                   = "use_ace_classloader_as_delegate";

    public static final String DYNAMIC_MODULE_DRM_USE_WEAK                       = "dynamic_module_drm_use_weak";

    public static final String DYNAMIC_MODULE_BASE_PATH                          = "dynamic_module_base_path";

    /**
     * Evaluated once at class load from the user.home system property, and ends with a separator
     * so a file name can be appended directly. With user.home "/home/u" on Unix, it yields
     * "file:/home/u/uiweb/sofa-dynamic-module/".
     */
    public static final String DYNAMIC_MODULE_BASE_PATH_DEFAULT                  = FILE_PROTOCOL
                                                                                     + System
                                                                                         .getProperty("user.home")
                                                                                     + File.separator
                                                                                     + "uiweb"
                                                                                     + File.separator
                                                                                     + "sofa-dynamic-module"
                                                                                     + File.separator;

    public static final String DYNAMIC_MODULE_DRM_INSTALL_CHECK_TIMES            = "dynamic_module_drm_install_check_times";

    /**
     * Default for the check-times key, stored as text rather than a number, so it must be parsed
     * before use as a count.
     */
    public static final String DYNAMIC_MODULE_DRM_INSTALL_CHECK_DEFAULT_TIMES    = "30";

    public static final String DYNAMIC_MODULE_DRM_INSTALL_CHECK_INTERVAL         = "dynamic_module_drm_install_check_interval";

    /**
     * Default for the check-interval key, also stored as text.
     */
    public static final String DYNAMIC_MODULE_DRM_INSTALL_CHECK_DEFAULT_INTERVAL = "1000";
}
