/*
 * Mutable holder for six lists of module names, one per group named by its field, set together by
 * the constructor or one at a time by setters. The class does no checks of its own: a name may
 * appear in several lists, any list may be null, and nothing keeps the groups consistent with each
 * other.
 */
package com.alipay.sofa.runtime.ce.integration.metrics.pojo;

import java.util.List;

public class SofaModuleInfo {
    private List<String> modulesCouldInstall;
    private List<String> modulesCouldnotInstall;
    private List<String> modulesInstallSuccess;
    private List<String> modulesInstallFailed;
    private List<String> modulesInactive;
    private List<String> modulesLoadFirst;

    /**
     * Arguments map to fields in declaration order, so swapping two of these same-typed lists at a
     * call site compiles but files names under the wrong group.
     */
    public SofaModuleInfo(List<String> modulesCouldInstall, List<String> modulesCouldnotInstall,
                          List<String> modulesInstallSuccess, List<String> modulesInstallFailed,
                          List<String> modulesInactive, List<String> modulesLoadFirst) {
        // Lists are stored by reference, not copied; the caller and every reader of a getter share
        // the same list object, so changes on either side are visible to both.
        this.modulesCouldInstall = modulesCouldInstall;
        this.modulesCouldnotInstall = modulesCouldnotInstall;
        this.modulesInstallSuccess = modulesInstallSuccess;
        this.modulesInstallFailed = modulesInstallFailed;
        this.modulesInactive = modulesInactive;
        this.modulesLoadFirst = modulesLoadFirst;
    }

    public List<String> getModulesCouldInstall() {
        return modulesCouldInstall;
    }

    public void setModulesCouldInstall(List<String> modulesCouldInstall) {
        this.modulesCouldInstall = modulesCouldInstall;
    }

    public List<String> getModulesCouldnotInstall() {
        return modulesCouldnotInstall;
    }

    public void setModulesCouldnotInstall(List<String> modulesCouldnotInstall) {
        this.modulesCouldnotInstall = modulesCouldnotInstall;
    }

    public List<String> getModulesInstallSuccess() {
        return modulesInstallSuccess;
    }

    public void setModulesInstallSuccess(List<String> modulesInstallSuccess) {
        this.modulesInstallSuccess = modulesInstallSuccess;
    }

    public List<String> getModulesInstallFailed() {
        return modulesInstallFailed;
    }

    public void setModulesInstallFailed(List<String> modulesInstallFailed) {
        this.modulesInstallFailed = modulesInstallFailed;
    }

    public List<String> getModulesInactive() {
        return modulesInactive;
    }

    public void setModulesInactive(List<String> modulesInactive) {
        this.modulesInactive = modulesInactive;
    }

    public List<String> getModulesLoadFirst() {
        return modulesLoadFirst;
    }

    public void setModulesLoadFirst(List<String> modulesLoadFirst) {
        this.modulesLoadFirst = modulesLoadFirst;
    }
}
