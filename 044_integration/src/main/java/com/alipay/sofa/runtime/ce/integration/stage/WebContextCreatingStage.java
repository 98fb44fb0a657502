/*
 * Builds WEB-INF/web.xml for web applications. It parses an existing web.xml or the OSGI-INF
 * template, applies contributions from the deployment fragments of every web module in the
 * application model, adds a listener contribution and writes the result. It relies on IS_WEB_APP,
 * set earlier by WebAppIdentifyStage, and on the APPLICATION property.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.ce.integration.Fragment;
import com.alipay.sofa.runtime.ce.integration.Template;
import com.alipay.sofa.runtime.ce.integration.TemplateContribution;
import com.alipay.sofa.runtime.ce.integration.TemplateParser;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.utils.FileUtils;

import java.io.File;

/**
 * Create context for web application.
 * <ul>
 * 	<li>Install web.xml and register listeners.</li>
 * </ul>
 */
public class WebContextCreatingStage implements PipelineStage {

    /**
     * Contribution text registered under the LISTENER key, naming the MVC context loader listener
     * class.
     */
    public static final String LISTENER = " <listener>\n" + "  <listener-class>"
                                          + "com.alipay.sofa.runtime.web.extender.MVCContextLoaderListener"
                                          + "</listener-class>\n" + "  </listener>\n";

    /* (non-Javadoc)
     * @see com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage#process(com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact)
     */
    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        // Unboxing requires IS_WEB_APP to be set; a missing property raises NullPointerException
        // here, outside the try.
        boolean isWebApplication = (Boolean) installArtifact
            .getProperty("IS_WEB_APP");

        if (!isWebApplication) {
            return;
        }
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " WebContextCreatingStage Start +++++++++++++++++");
        ApplicationRuntimeModel application = (ApplicationRuntimeModel) installArtifact
            .getProperty("APPLICATION");
        File aceWorkDir = installArtifact.getArtifactFS().getFile();
        // Same lookup order as WebAppIdentifyStage, so the file found there is the one parsed
        // here.
        File webTemplate = new File(aceWorkDir, "WEB-INF/web.xml");
        if (!webTemplate.exists()) {
            webTemplate = new File(aceWorkDir, "OSGI-INF/templates/web.xml");
        }

        TemplateParser parser = new TemplateParser();

        try {
            Template template = parser.parse(webTemplate);
            // Only web modules with a deployment fragment contribute, each contribution updating
            // the template in fragment order.
            for (DeploymentDescriptor dd : application.getAllDeployments()) {
                if (dd.isWebModule()) {
                    Fragment fragment = new Fragment();
                    if (dd.getDeploymentFragment() != null) {
                        fragment.load(dd.getDeploymentFragment());
                        for (TemplateContribution contribution : fragment.getContributions()) {
                            template.update(contribution);
                        }
                    }
                }
            }
            // Applied after all module contributions.
            template.update(new TemplateContribution("LISTENER", LISTENER));
            // Output always goes to WEB-INF/web.xml, even when the source was the OSGI-INF
            // template, so a later run finds it first.
            File out = new File(aceWorkDir, "WEB-INF/web.xml");

            // Creates WEB-INF when it is missing.
            if (!out.getParentFile().exists()) {
                out.getParentFile().mkdirs();
            }

            FileUtils.writeFile(out, template.getText());
        } catch (Throwable e) {
            // Any failure, runtime errors included, becomes a DeploymentException with the cause
            // kept.
            throw new DeploymentException("Install web.xml got an error.", e);
        }
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " WebContextCreatingStage End +++++++++++++++++");
    }
}
