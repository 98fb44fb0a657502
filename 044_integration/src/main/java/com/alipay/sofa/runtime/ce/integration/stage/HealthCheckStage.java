/*
 * Runs an application's startup health check as a deployment pipeline stage and records the
 * outcome on the install artifact. process sets the thread context class loader to the app's
 * loader, posts a before-health-check event, then calls doProcess. doProcess runs three checks in
 * order: the Spring context deployment results, component health (repeated over several rounds),
 * and custom callbacks. The first check that fails stops the rest. On success the
 * after-health-check callbacks run, the runtime manager is told the check passed, and SUCCESS is
 * stored; otherwise FAILED is stored. Each check has a switch, read first from a JVM system
 * property and then from the app configuration.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.SofaFrameworkInternal;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.api.exception.CriticalSystemError;
import com.alipay.sofa.runtime.api.healthcheck.AfterHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.EagerActivateComponentHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.HealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.LazyActivateComponentHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.Result;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.health.HealthCheckCallbackManager;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.health.HealthResult;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.logs.DynamicLogger;
import com.alipay.sofa.runtime.spring.SpringComponent;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.util.StringUtils;

public class HealthCheckStage implements PipelineStage {

    /**
     * Artifact property key. Once the checks have run, process sets it to one of the two values
     * below.
     */
    public static final String SOFA_HEALTH_CHECK_RESULT         = "SOFA_HEALTH_CHECK_RESULT";

    public static final String SOFA_HEALTH_CHECK_SUCCESS_RESULT = "SUCCESS";

    public static final String SOFA_HEALTH_CHECK_FAILED_RESULT = "FAILED";

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " HealthCheckStage Start +++++++++++++++++");

        // The artifact must already carry this property. If it is absent, getAppClassLoader below
        // throws NullPointerException inside the try, and no result property is set.
        SofaRuntimeContext sofaRuntimeContext = (SofaRuntimeContext) installArtifact
            .getProperty("SOFA-Runtime-Context");

        // Switch thread context classloader.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        // The finally block restores the previous loader even when a check or an after-callback
        // throws, so the deploying thread never keeps the app's loader.
        try {
            // Code that loads classes through the context class loader, such as callbacks and
            // component checks run below, resolves them against the application's own loader
            // during the checks.
            Thread.currentThread().setContextClassLoader(
                sofaRuntimeContext.getAppClassLoader());

            DynamicLogger healthCheckLogger = sofaRuntimeContext
                .getDynamicLogger(DynamicLogName.HEALTH_CHECK_LOG);

            ((SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework)
                .postEvent(new SofaRuntimeEvent(
                    SofaRuntimeEvent.Type.RUNTIME_BEFORE_HEALTHCHECK,
                    sofaRuntimeContext));

            // Holds the installed and failed Spring deployment descriptors that checkSpringContext
            // reads.
            ApplicationRuntimeModel applicationRuntimeModel = (ApplicationRuntimeModel) installArtifact
                .getProperty("APPLICATION");

            // Do Startup Health Check
            if (doProcess(sofaRuntimeContext, applicationRuntimeModel, healthCheckLogger, 0)) {
                //Invoke AfterHealthCheckCallback
                invokeAfterHealthCheckCallback(sofaRuntimeContext.getAppName(),
                    healthCheckLogger);

                // This runs only after every after-health-check callback has returned. A
                // CriticalSystemError in one of them ends the JVM before this point.
                SofaFrameworkHolder.sofaFramework.getSofaRuntimeManager(sofaRuntimeContext.getAppName())
                    .startupHealthCheckPassed();

                installArtifact.setProperty(SOFA_HEALTH_CHECK_RESULT, SOFA_HEALTH_CHECK_SUCCESS_RESULT);
            } else {
                // A failed check does not throw DeploymentException. The stage finishes normally
                // and only this property records the failure.
                installArtifact.setProperty(SOFA_HEALTH_CHECK_RESULT, SOFA_HEALTH_CHECK_FAILED_RESULT);
            }

        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);

        }

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " HealthCheckStage End +++++++++++++++++");
    }

    /**
     * do health check, retrying up to three attempts on unexpected errors
     * @param sofaRuntimeContext
     * @param applicationRuntimeModel
     * @param healthCheckLogger
     * @param healthCheckRetryCount
     * @return whether the startup health check passed
     */
    private boolean doProcess(SofaRuntimeContext sofaRuntimeContext, ApplicationRuntimeModel applicationRuntimeModel,
                              DynamicLogger healthCheckLogger,
                              int healthCheckRetryCount) {
        // Only a Throwable that escapes a check method reaches the catch below and triggers a
        // retry. A check that returns false ends the process at once without a retry.
        try {
            // Skipping everything counts as a pass, so process still runs the after-health-check
            // callbacks and reports the check as passed.
            if (skipAllCheck(sofaRuntimeContext.getAppConfiguration())) {
                healthCheckLogger.info("Skip startup health check.");
                return true;
            }

            healthCheckLogger = sofaRuntimeContext
                .getDynamicLogger(DynamicLogName.HEALTH_CHECK_LOG);
            healthCheckLogger.info("Begin startup health check.");

            // The checks are ordered and short-circuit. If the Spring context check fails,
            // component and callback checks are never run.
            if (!checkSpringContext(sofaRuntimeContext, applicationRuntimeModel, healthCheckLogger)) {
                healthCheckLogger.error("Startup health check result: fail");
                return false;
            }

            if (!checkComponentHealth(sofaRuntimeContext, healthCheckLogger)) {
                healthCheckLogger.error("Startup health check result: fail");
                return false;
            }
            if (!checkHealthCheckCallback(sofaRuntimeContext, healthCheckLogger)) {
                healthCheckLogger.error("Startup health check result: fail");
                return false;
            }

            healthCheckLogger.info("Startup health check result: success");
            return true;
        } catch (Throwable e) {
            // The first call passes 0. Trace: the first throw makes it 1 and retries, the second
            // makes it 2 and retries, the third makes it 3 and returns false. That is three
            // attempts in all. Each retry starts again from the skip switch, so checks that
            // already passed, and their sleeps between rounds, run again.
            healthCheckRetryCount++;
            if (healthCheckRetryCount == 3) {
                healthCheckLogger
                    .error(
                        "Unknown error occurred while doing startup health check, and can't avoid the error after retry.",
                        e);
                return false;
            } else {
                healthCheckLogger
                    .error(
                        "Unknown error occurred whiling doing startup health check. Retry for "
                                + healthCheckRetryCount + " time.", e);
                return doProcess(sofaRuntimeContext, applicationRuntimeModel, healthCheckLogger, healthCheckRetryCount);
            }
        }
    }

    /**
     * Passes only when the model reports no failed descriptors. Installed descriptors are only
     * logged, and a null list is treated as empty.
     */
    private boolean checkSpringContext(SofaRuntimeContext sofaRuntimeContext,
                                       ApplicationRuntimeModel applicationRuntimeModel,
                                       DynamicLogger healthCheckLogger) {
        if (skipApplicationContextCheck(sofaRuntimeContext.getAppConfiguration())) {
            healthCheckLogger.info("Skip startup Spring Application Context health check.");
            return true;
        }

        healthCheckLogger.info("Begin startup Spring Application Context health check.");
        boolean success = true;

        List<DeploymentDescriptor> installedSpringContexts = applicationRuntimeModel
            .getInstalled();
        List<DeploymentDescriptor> failedSpringContexts = applicationRuntimeModel.getFailed();

        if (installedSpringContexts != null) {
            for (DeploymentDescriptor installedSpringContext : installedSpringContexts) {
                healthCheckLogger.info("Module " + installedSpringContext.getModuleName()
                                       + "'s Spring Application Context health check result: " +
                                       "success");
            }
        }

        if (failedSpringContexts != null) {
            for (DeploymentDescriptor failedSpringContext : failedSpringContexts) {
                // Every failed module is logged rather than stopping at the first one, so the log
                // lists all broken contexts.
                success = false;
                healthCheckLogger.error("Module " + failedSpringContext.getModuleName()
                                        + "'s Spring Application Context health check result: "
                                        + "fail. Check sofa-startup.log to get the reason.");
            }
        }
        if (success) {
            healthCheckLogger.info("Startup Spring Application Context health check: success.");
        } else {
            healthCheckLogger.error("Startup Spring Application Context health check: fail.");
        }
        return success;
    }

    /**
     * Runs every registered custom callback for the app and passes only if each reports healthy
     * without throwing.
     */
    private boolean checkHealthCheckCallback(SofaRuntimeContext sofaRuntimeContext, DynamicLogger healthCheckLogger) {
        if (skipCallbackCheck(sofaRuntimeContext.getAppConfiguration())) {
            healthCheckLogger.info("Skip startup custom health check.");
            return true;
        }

        healthCheckLogger.info("Begin startup custom health check.");

        List<HealthCheckCallback> healthCheckCallbacks = HealthCheckCallbackManager
            .getHealthCallbacks(sofaRuntimeContext.getAppName());

        // No registered callbacks count as a pass, and no success summary is logged in that case.
        if (healthCheckCallbacks == null) {
            return true;
        }

        boolean result = true;
        // The loop goes on after a failure so that every callback's result is logged. A callback
        // that throws, or returns a null Result, counts as failed.
        for (HealthCheckCallback healthCheckCallback : healthCheckCallbacks) {
            try {
                Result checkResult = healthCheckCallback.isHealthy();
                if (!checkResult.isHealthy()) {
                    result = false;
                    String failMsg = "Custom health check(ID: " + healthCheckCallback.getId()
                                     + ")(Type: " + healthCheckCallback.getClass()
                                     + ") fails. And the reason is: " + checkResult.getFailMsg();
                    healthCheckLogger.error(failMsg);
                    continue;
                }
                healthCheckLogger.info("Custom health check(ID: "
                                       + healthCheckCallback.getId() + ")(Type: "
                                       + healthCheckCallback.getClass() + ") success.");
            } catch (Throwable e) {
                result = false;
                healthCheckLogger.error(
                    "Error occurred while doing custom health check(ID：" + healthCheckCallback.getId()
                            + ")(Type: " + healthCheckCallback.getClass() + ")", e);
            }
        }
        if (result) {
            healthCheckLogger.info("Startup custom health check result: success.");
        } else {
            healthCheckLogger.error("Startup custom health check result: fail.");
        }

        return result;
    }

    /**
     * Repeats doCheckComponentHealth until a round passes or the round count is used up. The
     * result only fails the stage in strict mode.
     */
    private boolean checkComponentHealth(SofaRuntimeContext sofaRuntimeContext,
                                         DynamicLogger healthCheckLogger) {
        if (skipEagerComponentHealthCheck(sofaRuntimeContext.getAppConfiguration())) {
            healthCheckLogger.info("Skip startup eager activate component health check.");
            return true;
        }
        healthCheckLogger.info("Begin startup eager activate component health check.");

        // Example with the default of 20 rounds: if every round fails, each is followed by a 500
        // ms sleep, the last one included. That is about 10 seconds of waiting plus the time taken
        // by the checks.
        boolean checkSuccessful = false;
        int componentHealthCheckRound = getComponentHealthCheckRound(sofaRuntimeContext,
            healthCheckLogger);

        for (int i = 0; i < componentHealthCheckRound; i++) {
            boolean checkResult = doCheckComponentHealth(sofaRuntimeContext, healthCheckLogger);
            if (checkResult) {
                checkSuccessful = true;
                break;
            }
            healthCheckLogger.error("Startup eager activate component health check failed on "
                                    + (i + 1) + " retry.");
            try {
                // The pause gives components that are still starting time to become healthy before
                // the next round.
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                // The interrupt is logged, the thread's interrupt status is restored and the
                // remaining rounds are skipped.
                healthCheckLogger.error(
                    "Exception occurred while doing startup eager activate component "
                            + "health check.", e);
                Thread.currentThread().interrupt();
                break;
            }
        }

        if (checkSuccessful) {
            healthCheckLogger.info("Startup eager activate component health check result: "
                                   + "success.");
        } else {
            healthCheckLogger.error("Startup eager activate component health check failed "
                                    + "after " + componentHealthCheckRound + " times retry.");
        }

        // Strict mode is off unless configured. Without it, a component failure is only logged and
        // this method still returns true.
        if (isStrictComponentHealthCheck(sofaRuntimeContext.getAppConfiguration())) {
            return checkSuccessful;
        } else {
            return true;
        }
    }

    /**
     * One round has three parts: built-in health of the non-Spring, eagerly activated components,
     * then the eager-activation callbacks, then the lazy-activation callbacks. All of them feed
     * one shared result.
     */
    private boolean doCheckComponentHealth(SofaRuntimeContext sofaRuntimeContext,
                                           DynamicLogger healthCheckLogger) {
        // Check eager activate component health
        Collection<ComponentInfo> componentInfos = sofaRuntimeContext.getComponentManager()
            .getComponents();
        // Returning here also skips both callback lists below, so a null component collection
        // passes the round without running any callback.
        if (componentInfos == null) {
            return true;
        }
        boolean result = true;
        for (ComponentInfo componentInfo : componentInfos) {
            // 过滤掉 spring 组件
            if (componentInfo.getName().getType().equals(SpringComponent.SPRING_COMPONENT_TYPE)) {
                continue;
            }
            // Lazily activated components are not checked here. They are covered only by the
            // lazy-activation callbacks below.
            if (componentInfo.isLazyActivate()) {
                continue;
            }
            try {
                // A failing or throwing component marks the round failed, but the loop goes on so
                // that every component is checked and logged.
                HealthResult healthResult = componentInfo.isHealthy();
                if (!healthResult.isHealthy()) {
                    result = false;
                    String msg = "SOFA component(Name: " + componentInfo.getName().getRawName()
                                 + ") health check failed, the reason is: "
                                 + healthResult.getHealthReport();
                    healthCheckLogger.error(msg);
                    continue;
                }
                healthCheckLogger.info("SOFA component(Name: " + componentInfo.getName().getRawName()
                                       + ") health check success.");
            } catch (Throwable e) {
                result = false;
                healthCheckLogger
                    .error("Exception occurred while doing eager activate component(Name: "
                           + componentInfo.getName().getRawName() + ") health check.", e);
            }
        }

        // Check eager activate component custom health
        List<EagerActivateComponentHealthCheckCallback> eagerActivateComponentHealthCheckCallbacks = HealthCheckCallbackManager
            .getEagerActivateComponentHealthCheckCallbacks(sofaRuntimeContext.getAppName());

        // A null eager list returns here, which also skips the lazy-activation callbacks below.
        if (eagerActivateComponentHealthCheckCallbacks == null) {
            return result;
        }

        for (EagerActivateComponentHealthCheckCallback eagerActivateComponentHealthCheckCallback : eagerActivateComponentHealthCheckCallbacks) {
            // The id is fetched outside the try. If this call throws, the exception leaves the
            // round and reaches doProcess, which retries the whole check.
            String id = eagerActivateComponentHealthCheckCallback
                .eagerActivateComponentHealthyId();
            try {
                Result eagerActivateComponentResult = eagerActivateComponentHealthCheckCallback
                    .isEagerActivateComponentHealthy();
                if (eagerActivateComponentResult.isHealthy()) {
                    healthCheckLogger.info("SOFA component(ID: " + id + ")(Type: "
                                           + eagerActivateComponentHealthCheckCallback.getClass()
                                           + ") health check success.");
                    continue;
                }
                result = false;
                healthCheckLogger.error("SOFA component(ID: " + id + ")(Type: "
                                        + eagerActivateComponentHealthCheckCallback.getClass()
                                        + ") health check failed, and the reason is: "
                                        + eagerActivateComponentResult.getFailMsg());
            } catch (Throwable e) {
                result = false;
                healthCheckLogger.error(
                    "SOFA component(ID: " + id + ")(Type: "
                            + eagerActivateComponentHealthCheckCallback.getClass()
                            + ") health check failed, and the reason is: ", e);
            }
        }

        // The lazy-activation callbacks are still run inside this eager-component check. Their
        // failures count toward the same round result.
        List<LazyActivateComponentHealthCheckCallback> lazyActivateComponentHealthCheckCallbacks = HealthCheckCallbackManager
            .getLazyActivateComponentHealthCheckCallbacks(sofaRuntimeContext.getAppName());

        if (lazyActivateComponentHealthCheckCallbacks == null) {
            return result;
        }

        for (LazyActivateComponentHealthCheckCallback lazyActivateComponentHealthCheckCallback : lazyActivateComponentHealthCheckCallbacks) {
            // As with the eager id, a throw here is not caught in this loop and goes up to
            // doProcess.
            String id = lazyActivateComponentHealthCheckCallback.lazyActivateComponentHealthyId();
            try {
                Result lazyActivateComponentResult = lazyActivateComponentHealthCheckCallback
                    .isLazyActivateComponentHealthy();
                if (lazyActivateComponentResult.isHealthy()) {
                    healthCheckLogger.info("SOFA component(ID: " + id + ")(Type: "
                                           + lazyActivateComponentHealthCheckCallback.getClass()
                                           + ") health check success.");
                    continue;
                }
                result = false;
                healthCheckLogger.error("SOFA component(ID: " + id + ")(Type: "
                                        + lazyActivateComponentHealthCheckCallback.getClass()
                                        + ") health check failed, and the reason is: "
                                        + lazyActivateComponentResult.getFailMsg());
            } catch (Throwable e) {
                result = false;
                healthCheckLogger.error(
                    "SOFA component(ID: " + id + ")(Type: "
                            + lazyActivateComponentHealthCheckCallback.getClass()
                            + ") health check failed, and the reason is: ", e);
            }
        }

        return result;
    }

    /**
     * The system property takes precedence over the app configuration, and the default is 20.
     * Examples: "5" gives 5, "abc" logs a warning and gives 20, "0" or "-3" gives 1. A
     * whitespace-only system property is non-empty, so the app config is not read, and parseInt
     * fails on it, which gives 20.
     */
    private int getComponentHealthCheckRound(SofaRuntimeContext sofaRuntimeContext,
                                             DynamicLogger healthCheckLogger) {
        String userDefinedRound = System
            .getProperty("sofa_runtime_component_health_check_round");
        if (Strings.isNullOrEmpty(userDefinedRound)) {
            userDefinedRound = sofaRuntimeContext.getAppConfiguration().getPropertyValue(
                "sofa_runtime_component_health_check_round");
        }
        int round = 20;
        if (!Strings.isNullOrEmpty(userDefinedRound)) {
            try {
                round = Integer.parseInt(userDefinedRound);
            } catch (NumberFormatException e) {
                healthCheckLogger.warn("Startup SOFA component health check retry round is not a "
                                       + "number(" + userDefinedRound
                                       + "), use default retry round: "
                                       + 20, e);
            }
        }
        // At least one round must run. Otherwise checkComponentHealth would report failure without
        // checking anything.
        if (round <= 0) {
            healthCheckLogger
                .warn("Startup SOFA component health check retry round must greater or equals 1, "
                      + "the configured value is " + round + ", use 1 instead.");
            round = 1;
        }
        return round;
    }

    /**
     * A system property with text wins over the app configuration, so a system value of "false"
     * overrides a config value of "true". Only "true", in any case, enables the skip. Any other
     * value, or none, returns false.
     */
    private boolean skipApplicationContextCheck(AppConfiguration appConfiguration) {

        String skipAppContextCheck = System
            .getProperty("sofa_runtime_skip_application_context_health_check");
        if (!StringUtils.hasText(skipAppContextCheck)) {
            skipAppContextCheck = appConfiguration
                .getPropertyValue("sofa_runtime_skip_application_context_health_check");
        }
        if (!StringUtils.hasText(skipAppContextCheck)) {
            return false;
        }
        return "true".equalsIgnoreCase(skipAppContextCheck);
    }

    /**
     * Same lookup rule as skipApplicationContextCheck: a system property with text wins, and only
     * "true" in any case skips the custom callback check.
     */
    private boolean skipCallbackCheck(AppConfiguration appConfiguration) {

        String skipCallbackCheck = System
            .getProperty("sofa_runtime_skip_callback_health_check");
        if (!StringUtils.hasText(skipCallbackCheck)) {
            skipCallbackCheck = appConfiguration
                .getPropertyValue("sofa_runtime_skip_callback_health_check");
        }
        if (!StringUtils.hasText(skipCallbackCheck)) {
            return false;
        }
        return "true".equalsIgnoreCase(skipCallbackCheck);
    }

    /**
     * Same lookup rule. When true, doProcess reports success without running any of the three
     * checks.
     */
    private boolean skipAllCheck(AppConfiguration appConfiguration) {
        String skipAllCheck = System
            .getProperty("sofa_runtime_skip_all_health_check");
        if (!StringUtils.hasText(skipAllCheck)) {
            skipAllCheck = appConfiguration
                .getPropertyValue("sofa_runtime_skip_all_health_check");
        }
        if (!StringUtils.hasText(skipAllCheck)) {
            return false;
        }
        return "true".equalsIgnoreCase(skipAllCheck);
    }

    /**
     * Same lookup rule. When true, checkComponentHealth returns true without running any rounds.
     */
    private boolean skipEagerComponentHealthCheck(AppConfiguration appConfiguration) {
        String skipEagerComponentHealthCheck = System
            .getProperty("sofa_runtime_skip_sofa_component_health_check");
        if (!StringUtils.hasText(skipEagerComponentHealthCheck)) {
            skipEagerComponentHealthCheck = appConfiguration
                .getPropertyValue("sofa_runtime_skip_sofa_component_health_check");
        }
        if (!StringUtils.hasText(skipEagerComponentHealthCheck)) {
            return false;
        }
        return "true".equalsIgnoreCase(skipEagerComponentHealthCheck);
    }

    /**
     * Same lookup rule. This decides whether a component check failure fails the stage, and it
     * defaults to false.
     */
    private boolean isStrictComponentHealthCheck(AppConfiguration appConfiguration) {
        String isStrictComponentHealthCheck = System
            .getProperty("sofa_runtime_strict_component_health_check");
        if (!StringUtils.hasText(isStrictComponentHealthCheck)) {
            isStrictComponentHealthCheck = appConfiguration
                .getPropertyValue("sofa_runtime_strict_component_health_check");
        }
        if (!StringUtils.hasText(isStrictComponentHealthCheck)) {
            return false;
        }
        return "true".equalsIgnoreCase(isStrictComponentHealthCheck);
    }

    /**
     * Invoke after health check callbacks.
     *
     * @param appName
     * @param healthCheckLogger
     */
    private void invokeAfterHealthCheckCallback(String appName, DynamicLogger healthCheckLogger) {
        // A null list means there are no callbacks to run.
        List<AfterHealthCheckCallback> afterHealthCheckCallbacks = HealthCheckCallbackManager
            .getAfterHealthCheckCallbacks(appName);
        if (afterHealthCheckCallbacks == null) {
            return;
        }
        // Each callback runs in order. An ordinary exception is logged and the remaining callbacks
        // still run.
        for (AfterHealthCheckCallback afterHealthCheckCallback : afterHealthCheckCallbacks) {
            try {
                healthCheckLogger.info("Invoking AfterHealthCheckCallback and the class name is: "
                                       + afterHealthCheckCallback.getClass().getName());
                afterHealthCheckCallback.onHealthy();
            } catch (Throwable t) {
                if (t instanceof CriticalSystemError) {
                    healthCheckLogger
                        .error("Invoking AfterHealthCheckCallback "
                               + afterHealthCheckCallback.getClass().getName()
                               + " got an CriticalSystemError. JVM will exit at once.", t);
                    // A CriticalSystemError stops the JVM with status -1. Later callbacks, the
                    // runtime manager notice and the result property are never reached.
                    System.exit(-1);
                } else {
                    healthCheckLogger.error("Invoking AfterHealthCheckCallback "
                                            + afterHealthCheckCallback.getClass().getName()
                                            + " got an exception.", t);
                }
            }

        }
    }

}
