/* Stand-in for the runtime core: small helpers of the runtime. */
package com.alipay.sofa.runtime.utils;

import com.google.inject.AbstractModule;

/** Base of the runtime's Guice modules. */
public abstract class SofaGuiceModule extends AbstractModule {
}
