/*
 * Value object for rule logging: a level string and an on flag, plus one shared default instance.
 */
package com.alipay.sofa.rpc.servcegovern.model;

import com.google.common.base.Objects;

/**
 * 规则命中时的日志配置：级别与开关；未配置时使用默认（INFO，开启）
 */
public class LogConfig {

    /**
     * One shared mutable instance, so calling its setters changes the default for every user of
     * it.
     */
    public static final LogConfig DEFAULT_LOG_CONFIG = new LogConfig("INFO", true);

    private String                level;

    private boolean               enabled;

    /**
     * Leaves level null and enabled false, unlike the default instance.
     */
    public LogConfig() {
    }

    public LogConfig(String level, boolean enabled) {
        this.level = level;
        this.enabled = enabled;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "LogConfig{level='" + level + "', enabled=" + enabled + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogConfig that = (LogConfig) o;
        // Compares only the flag and the level, so any new LogConfig("INFO", true) equals
        // DEFAULT_LOG_CONFIG.
        return enabled == that.enabled && Objects.equal(level, that.level);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(level, enabled);
    }
}
