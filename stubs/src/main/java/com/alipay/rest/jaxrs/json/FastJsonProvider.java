/* Stand-in for the JSON message body provider of the REST plug-in: hands on to fastjson's public JAX-RS provider. */
package com.alipay.rest.jaxrs.json;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

/** Reads and writes JSON bodies (application/json and +json types) with fastjson. */
@Provider
@Consumes(MediaType.WILDCARD)
@Produces(MediaType.WILDCARD)
public class FastJsonProvider extends com.alibaba.fastjson.support.jaxrs.FastJsonProvider {
}
