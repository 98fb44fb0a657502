/*
 * Sorts configuration sources by descending order, so the highest order is read first.
 */
package com.alipay.sofa.configuration.util;

import com.alipay.sofa.configuration.Configuration;

import java.util.Comparator;

/**
 * @description 配置源排序：order大的在前，先读到的值生效（服务1000 > 应用100 > 系统属性0）
 */
public class ConfigurationComparator implements Comparator<Configuration> {

  public static final ConfigurationComparator DEFAULT = new ConfigurationComparator();

  @Override
  public int compare(Configuration o1, Configuration o2) {
    // The arguments are swapped to get descending order, and Integer.compare avoids the overflow
    // that subtracting could hit. Example: orders 100 and 1000 put 1000 first.
    return Integer.compare(o2.order(), o1.order());
  }
}
