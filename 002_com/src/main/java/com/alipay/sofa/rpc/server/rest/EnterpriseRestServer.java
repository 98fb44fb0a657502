/*
 * Publishes RestServer unchanged as the overriding "rest" extension, order 1.
 */
package com.alipay.sofa.rpc.server.rest;

import com.alipay.sofa.rpc.ext.Extension;

@Extension(value = "rest", order = 1, override = true)
public class EnterpriseRestServer extends RestServer {
}
