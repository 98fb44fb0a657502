package com.alipay.sofa.sofamq.client;

/**
 * Holds fixed string values that client properties may take, such as broadcasting or clustering
 * modes and ALL or CURRENT.
 */
public class PropertyValueConst {
  public static final String BROADCASTING = "BROADCASTING";
  public static final String CLUSTERING = "CLUSTERING";
  public static final String SITE_BROADCASTING = "SITE_BROADCASTING";
  public static final String SITE_MESSAGE_ENV_ALL = "ALL";
  public static final String SITE_MESSAGE_ENV_CURRENT = "CURRENT";
}
