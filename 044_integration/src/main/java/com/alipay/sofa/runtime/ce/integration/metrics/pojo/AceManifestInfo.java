/*
 * Plain holder for two arrays of package names, the import list and the dynamic import list, set
 * by the constructor and replaceable through setters.
 */
package com.alipay.sofa.runtime.ce.integration.metrics.pojo;

public class AceManifestInfo {
    private String[] importPackage;
    private String[] dynamicImportPackage;

    /**
     * Both arrays are kept as given, not copied, so later changes by the caller show through the
     * getters.
     */
    public AceManifestInfo(String[] importPackage, String[] dynamicImportPackage) {
        this.importPackage = importPackage;
        this.dynamicImportPackage = dynamicImportPackage;
    }

    public String[] getImportPackage() {
        return importPackage;
    }

    public void setImportPackage(String[] importPackage) {
        this.importPackage = importPackage;
    }

    public String[] getDynamicImportPackage() {
        return dynamicImportPackage;
    }

    public void setDynamicImportPackage(String[] dynamicImportPackage) {
        this.dynamicImportPackage = dynamicImportPackage;
    }
}
