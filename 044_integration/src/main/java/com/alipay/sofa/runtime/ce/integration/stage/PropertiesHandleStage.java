/*
 * Passes the artifact's SYSTEM_PROPERTIES map through a DefaultPropertiesHandleFilter holding a
 * single toolkit common-logging filter. It then stores the returned map back under the same key,
 * so later stages see the filtered properties.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.osgi.EquinoxUtils;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.ce.integration.filter.DefaultPropertiesHandleFilter;
import com.alipay.sofa.runtime.ce.integration.filter.PropertiesHandleFilter;
import com.alipay.sofa.runtime.ce.integration.filter.ToolkitCommonLoggingPropertiesHandleFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PropertiesHandleStage implements PipelineStage {

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {

        // The application's bundle class loader, not this plugin's, is the one handed to the
        // logging filter.
        ClassLoader appClassLoader = EquinoxUtils.getBundleClassLoader(installArtifact.getBundle());
        Map<String, String> properties = (Map<String, String>) installArtifact.getProperty("SYSTEM_PROPERTIES");
        List<PropertiesHandleFilter> propertiesHandleFilters = new ArrayList<PropertiesHandleFilter>();
        propertiesHandleFilters.add(new ToolkitCommonLoggingPropertiesHandleFilter(appClassLoader));
        DefaultPropertiesHandleFilter defaultPropertiesHandleFilter = new DefaultPropertiesHandleFilter(propertiesHandleFilters);

        installArtifact.setProperty("SYSTEM_PROPERTIES", defaultPropertiesHandleFilter.filterProperties(properties));
    }

}
