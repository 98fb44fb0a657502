package com.alipay.cloudengine.kernel.spi.work;

/**
 * Marker interface to be implemented by all beans that wish to be notified of their ApplicationName by the application.
 *
 */
public interface ApplicationNameAware {
  /**
   * Set the name of the application in which this object is configured.
   * The call may be ignored if the object doesn't need the application name
   * but normally an object will remember the name for later reference.
   *
   */
  public void setAppName(String appName);
}
