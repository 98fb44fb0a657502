/*
 * Runs once per JVM class loader, on the first install artifact it sees. It registers a TracerDrm
 * under the application's name, then copies tracer settings from the app configuration into the
 * static TracerConfiguration; for the per-log keys it falls back to system properties. process
 * guards the work with a static flag, so later artifacts only log the start banner.
 * doRegisterTracerDrm swaps in the application class loader around registerTracerDrm and
 * customizeTracer, then restores the previous loader. customizeTracer handles each key on its own:
 * a missing, empty or unparseable value leaves that setting unchanged.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.common.tracer.TracerConfiguration;
import com.alipay.common.tracer.TracerLogEnum;
import com.alipay.common.tracer.manage.TracerDrm;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.google.common.base.Strings;

import java.util.concurrent.atomic.AtomicBoolean;

public class TracerDrmRegisterStage implements PipelineStage {
    /**
     * Shared by every instance of the stage. It flips to true once and is never reset, so only the
     * first process call performs registration.
     */
    private static final AtomicBoolean INIT                   = new AtomicBoolean(false);

    private static final String        TRACER_GLOBAL_ROLLING_KEY = "tracer_global_rolling_policy";

    private static final String        TRACER_GLOBAL_LOG_RESERVE_DAY = "tracer_global_log_reserve_day";

    private static final String        ZDAL_DB_DIGEST_THREDSOLD = "zdal_db_digest_log_threshold";

    private static final String        ZDAL_TAIR_DIGEST_THRESHOLD = "zdal_tair_digest_log_threshold";

    private static final String        ZDAL_OCS_DIGEST_THRESHOLD = "zdal_ocs_digest_log_threshold";

    private static final String        ZDAL_OSS_DIGEST_THRESHOLD = "zdal_oss_digest_log_threshold";

    private static final String        ZDAL_OTS_DIGEST_THRESHOLD = "zdal_ots_digest_log_threshold";

    private static final String        TRACER_STAT_LOG_CYCLE_TIME = "tracer_stat_log_cycle_time";

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " TracerDrmRegisterStage Start +++++++++++++++++");
        // compareAndSet makes the check and the set one atomic step, so concurrent process calls
        // cannot both register. The flag is set before registration runs, so if registration
        // fails, later artifacts do not retry it.
        if (INIT.compareAndSet(false, true)) {
            doRegisterTracerDrm(installArtifact);
        }
    }

    private void doRegisterTracerDrm(InstallArtifact installArtifact) {
        // The runtime context is expected in the artifact under the property key
        // "SOFA-Runtime-Context".
        SofaRuntimeContext sofaRuntimeContext = (SofaRuntimeContext) installArtifact
            .getProperty("SOFA-Runtime-Context");
        ClassLoader oldThreadClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // While the tracer code runs, the app's class loader is the thread context loader, so
            // lookups made through the context loader resolve against the application's classes.
            Thread.currentThread().setContextClassLoader(
                sofaRuntimeContext.getAppClassLoader());
            // In multi-deploy mode, the DRM is registered under the cloud application name instead
            // of the name from the runtime context.
            registerTracerDrm(MultiDeployUtil.isMultiDeploy() ? MultiDeployUtil
                .getCloudApplicationName() : sofaRuntimeContext.getAppName());
            customizeTracer(sofaRuntimeContext.getAppConfiguration());
        } catch (Throwable e) {
            sofaRuntimeContext.getDynamicLogger(DynamicLogName.APP_STARTUP_LOG).error(
                "Error occurred while register tracer drm and load tracer configuration", e);
        } finally {
            // Runs on success and on error, so the caller's thread never keeps the app class
            // loader.
            Thread.currentThread().setContextClassLoader(
                    oldThreadClassLoader);
        }
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " TracerDrmRegisterStage End +++++++++++++++++");
    }

    private void registerTracerDrm(String appName) {
        TracerDrm tracerDrm = new TracerDrm(appName);
        tracerDrm.init();
    }

    private void customizeTracer(AppConfiguration appConfiguration) {
        String globalRolling = appConfiguration.getPropertyValue(TRACER_GLOBAL_ROLLING_KEY);

        if (!Strings.isNullOrEmpty(globalRolling)) {
            // Only "day" or "hour", in any case, select a pattern: for example "HOUR" becomes
            // "'.'yyyy-MM-dd_HH". Any other value leaves the global policy as it was.
            if (globalRolling.equalsIgnoreCase("day")) {
                TracerConfiguration.setTracerGlobalRollingPolicy("'.'yyyy-MM-dd");
            } else if (globalRolling.equalsIgnoreCase("hour")) {
                TracerConfiguration.setTracerGlobalRollingPolicy("'.'yyyy-MM-dd_HH");
            }
        }

        String globalReserveDay = appConfiguration.getPropertyValue(TRACER_GLOBAL_LOG_RESERVE_DAY);

        if (!Strings.isNullOrEmpty(globalReserveDay)) {
            // The value is trimmed first, so " 7 " sets 7 days. A non-numeric value only prints a
            // stack trace.
            globalReserveDay = globalReserveDay.trim();
            try {
                TracerConfiguration
                    .setTracerGlobalLogReserveDay(Integer.parseInt(globalReserveDay));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        String statTime = appConfiguration.getPropertyValue(TRACER_STAT_LOG_CYCLE_TIME);

        if (!Strings.isNullOrEmpty(statTime)) {
            statTime = statTime.trim();
            try {
                // The interval is parsed as a long after trimming. A parse failure is logged to
                // the default log and leaves the interval unchanged.
                TracerConfiguration.setStatLogInterval(Long.parseLong(statTime));
            } catch (NumberFormatException numberFormatException) {
                SofaLogger.DEFAULT_LOG
                    .error(
                        "Tracer config [tracer_stat_log_cycle_time] in sofa-config.properties must number configured error.",
                        numberFormatException);
            }
        }

        // For each tracer log, the reserve-days key and the rolling key are read from the app
        // configuration first. When that value is null or empty, a system property with the same
        // key is used instead.
        for (TracerLogEnum tracerLog : TracerLogEnum.values()) {
            String logNameKey = tracerLog.getLogNameKey();
            String days = appConfiguration.getPropertyValue(logNameKey);

            if (Strings.isNullOrEmpty(days)) {
                days = System.getProperty(logNameKey);
            }

            // The system property fallback may itself be null. A whitespace-only value trims to
            // empty and is skipped. Days are stored as a string without numeric parsing.
            if (days != null) {
                days = days.trim();
                if (!Strings.isNullOrEmpty(days)) {
                    TracerConfiguration.setProperty(logNameKey, days);
                }
            }

            String rollingPolicyKey = tracerLog.getRollingKey();
            String rollingPolicy = appConfiguration.getPropertyValue(rollingPolicyKey);

            if (Strings.isNullOrEmpty(rollingPolicy)) {
                rollingPolicy = System.getProperty(rollingPolicyKey);
            }

            if (rollingPolicy != null) {
                rollingPolicy = rollingPolicy.trim();
                // Same mapping as the global policy. No emptiness check is needed, because an
                // empty string matches neither "day" nor "hour" and leaves the key unset.
                if (rollingPolicy.equalsIgnoreCase("day")) {
                    TracerConfiguration.setProperty(rollingPolicyKey,
                        "'.'yyyy-MM-dd");
                } else if (rollingPolicy.equalsIgnoreCase("hour")) {
                    TracerConfiguration.setProperty(rollingPolicyKey,
                        "'.'yyyy-MM-dd_HH");
                }
            }
        }

        // The five digest thresholds below follow one pattern. A non-empty value is parsed as an
        // int without trimming, so " 100" fails to parse and only prints a stack trace.
        String zdalDbDigestThreshold = appConfiguration.getPropertyValue(ZDAL_DB_DIGEST_THREDSOLD);
        if(zdalDbDigestThreshold != null && zdalDbDigestThreshold.length() > 0) {
            try {
                Integer zdalDbDigestThresholdValue = Integer.parseInt(zdalDbDigestThreshold);
                TracerConfiguration.setZdalDbDigestThreshold(zdalDbDigestThresholdValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Tair threshold, handled the same way as the DB threshold above.
        String zdalTairDigestThreshold = appConfiguration.getPropertyValue(ZDAL_TAIR_DIGEST_THRESHOLD);
        if(zdalTairDigestThreshold != null && zdalTairDigestThreshold.length() > 0) {
            try {
                Integer zdalTairDigestThresholdValue = Integer.parseInt(zdalTairDigestThreshold);
                TracerConfiguration.setZdalTairDigestThreshold(zdalTairDigestThresholdValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // OCS threshold, handled the same way.
        String zdalOcsDigestThreshold = appConfiguration.getPropertyValue(ZDAL_OCS_DIGEST_THRESHOLD);
        if(zdalOcsDigestThreshold != null && zdalOcsDigestThreshold.length() > 0) {
            try {
                Integer zdalOcsDigestThresholdValue = Integer.parseInt(zdalOcsDigestThreshold);
                TracerConfiguration.setZdalOcsDigestThreshold(zdalOcsDigestThresholdValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // OSS threshold, handled the same way.
        String zdalOssDigestThreshold = appConfiguration.getPropertyValue(ZDAL_OSS_DIGEST_THRESHOLD);
        if(zdalOssDigestThreshold != null && zdalOssDigestThreshold.length() > 0) {
            try {
                Integer zdalOssDigestThresholdValue = Integer.parseInt(zdalOssDigestThreshold);
                TracerConfiguration.setZdalOssDigestThreshold(zdalOssDigestThresholdValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // OTS threshold, the last setting applied. Nothing after it depends on the earlier
        // settings succeeding.
        String zdalOtsDigestThreshold = appConfiguration.getPropertyValue(ZDAL_OTS_DIGEST_THRESHOLD);
        if(zdalOtsDigestThreshold != null && zdalOtsDigestThreshold.length() > 0) {
            try {
                Integer zdalOtsDigestThresholdValue = Integer.parseInt(zdalOtsDigestThreshold);
                TracerConfiguration.setZdalOtsDigestThreshold(zdalOtsDigestThresholdValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
