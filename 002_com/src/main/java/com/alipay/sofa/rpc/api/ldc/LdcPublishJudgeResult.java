/*
 * Holds the outcome of deciding how a provider is published: a success flag and a cell name, which
 * starts as "all" until setCell replaces it.
 */
package com.alipay.sofa.rpc.api.ldc;

/**
 * LDC 发布判定结果
 *
 */
public class LdcPublishJudgeResult {

    private boolean success;

    private String  cell = "all";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    @Override
    public String toString() {
        return "LdcPublishJudgeResult{" + "success=" + success + ", cell='" + cell + '\'' + '}';
    }
}
