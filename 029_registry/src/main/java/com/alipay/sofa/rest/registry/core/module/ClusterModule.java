/*
 * Base type that ClusterEngine loads through ServiceLoader and passes to Guice.
 */
package com.alipay.sofa.rest.registry.core.module;

public abstract class ClusterModule extends MultiBindingSupport {

}
