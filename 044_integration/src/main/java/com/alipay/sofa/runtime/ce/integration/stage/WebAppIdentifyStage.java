/*
 * Decides whether an installed artifact is a web application and stores the answer as the Boolean
 * IS_WEB_APP property, which TransformationStage and WebContextCreatingStage read later. It checks
 * the deploy mode first, then looks for a web.xml in the work directory.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.log.SofaLogger;

import java.io.File;

/**
 * Identify and set the property of "IS_WEB_APP"
 */
public class WebAppIdentifyStage implements PipelineStage {

    /**
     * Read once when the class loads; later changes to the system property are not seen.
     */
    private final static String DEPLOY_MODE        = System.getProperty("deploy_mode");

    private final static String IS_MASTER_SYSTEM   = System.getProperty("is_master_system");

    private final static String DEPLOY_MODE_MULTI2 = "multiple2";

    /* (non-Javadoc)
     * @see com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage#process(com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact)
     */
    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " WebAppIdentifyStage Start +++++++++++++++++");
        boolean isWebApplication = isWebApplication(installArtifact);
        // Stored as a Boolean through autoboxing.
        installArtifact.setProperty("IS_WEB_APP", isWebApplication);
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " WebAppIdentifyStage End, result: "
                                    + (isWebApplication ? "Web Application" : "Not Web Application")
                                    + " +++++++++++++++++");
    }

    /**
     * Determine whether the module is Web Application
     * @param installArtifact
     */
    private boolean isWebApplication(InstallArtifact installArtifact) {
        // in multiple2 deploy mode, only the master system can be installed as Web Application
        if (DEPLOY_MODE_MULTI2.equalsIgnoreCase(DEPLOY_MODE)
            && !Boolean.TRUE.toString().equalsIgnoreCase(IS_MASTER_SYSTEM)) {
            // In multiple2 mode, any is_master_system value other than "true" (case ignored),
            // including its absence, rules out a web app.
            return false;
        }
        File aceWorkDir = installArtifact.getArtifactFS().getFile();
        // WEB-INF/web.xml is checked first, then the OSGI-INF template; either one makes the
        // artifact a web app.
        File webTemplate = new File(aceWorkDir, "WEB-INF/web.xml");
        if (!webTemplate.exists()) {
            webTemplate = new File(aceWorkDir, "OSGI-INF/templates/web.xml");
        }
        return webTemplate.exists();
    }
}
