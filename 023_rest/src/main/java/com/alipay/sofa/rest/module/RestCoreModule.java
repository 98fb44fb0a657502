package com.alipay.sofa.rest.module;

import com.google.inject.AbstractModule;

/**
 *
 * Every module extends this module.
 *
 */
abstract class RestCoreModule extends AbstractModule {
}
