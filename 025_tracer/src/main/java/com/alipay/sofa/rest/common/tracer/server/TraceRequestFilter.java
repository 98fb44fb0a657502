/*
 * Server-side request filter that joins an incoming call to the caller's trace. It reads the trace
 * id, RPC id and pen attributes from headers, falling back to query parameters for the two ids. It
 * hands them to the tracer, then starts the server span with requestReceive. It fills the returned
 * context with URL, method, application name, caller address and request size. TraceResponseFilter
 * ends that span with the status.
 */
package com.alipay.sofa.rest.common.tracer.server;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.SofaRestLogContext;
import com.alipay.common.tracer.tracer.SofaRestTracer;
import com.alipay.sofa.rest.config.SofaConfig;
import com.alipay.sofa.rest.server.netty.support.NettyHttpRequest;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

@Provider
@Priority(100)
public class TraceRequestFilter implements ContainerRequestFilter {

  public static final String MARK_UID = "markuid";

  @Override
  public void filter(ContainerRequestContext requestContext) throws IOException {
    Map<String, String> map;
    map = getTraceMetadata(requestContext);
    SofaRestTracer sofaRestTracer = TracerFactory.getSofaRestTracer();
    // The map is null when either id is missing; it is set before requestReceive so the new span
    // can take the caller's ids.
    sofaRestTracer.setLogContext(map);
    SofaRestLogContext sofaRestLogContext = sofaRestTracer.requestReceive();
    //log content
    sofaRestLogContext.setUrl(requestContext.getUriInfo().getRequestUri().toString());
    sofaRestLogContext.setMethod(requestContext.getMethod());
    sofaRestLogContext.setCurrentApp(SofaConfig.getAppName());
    // The caller address is set only for Netty requests; other request types leave it unset.
    // getRequest() is the JAX-RS Request wrapper; the server's own request is in the context data
    Object request = ResteasyProviderFactory.getContextData(HttpRequest.class);
    if (request instanceof NettyHttpRequest) {
      String remoteAddr = ((NettyHttpRequest) request).getRemoteAddress();
      sofaRestLogContext.setFromAddress(remoteAddr);
    }
    // getLength is -1 when the request length is unknown, and that value is recorded unchanged.
    sofaRestLogContext.setRequestSize(requestContext.getLength());
  }

  /**
   * get metadata from headers, falling back to query parameters
   */
  private Map<String, String> getTraceMetadata(ContainerRequestContext requestContext) {
    String trace_id_key = requestContext.getHeaderString("SOFA-TraceId");
    String rpc_id_key = requestContext.getHeaderString("SOFA-RpcId");
    String pen_attrs = requestContext.getHeaderString("sofaPenAttrs");

    // A header wins; the query parameter is read only when the header is null or empty, as with
    // ?sofaRpcId=0.1 and no SOFA-RpcId header.
    if (Strings.isNullOrEmpty(rpc_id_key)) {
      rpc_id_key = requestContext.getUriInfo().getQueryParameters().getFirst("sofaRpcId");
    }
    if (Strings.isNullOrEmpty(trace_id_key)) {
      trace_id_key = requestContext.getUriInfo().getQueryParameters().getFirst("sofaTraceId");
    }

    Map<String, String> map = null;
    // Both ids are required, and with only one found the method returns null rather than a partial
    // map. Pen attributes have no query fallback and may be stored as null.
    if (!Strings.isNullOrEmpty(trace_id_key) && !Strings.isNullOrEmpty(rpc_id_key)) {
      map = new HashMap<String, String>();
      // Keys use the query-parameter names, not the header names.
      map.put("sofaTraceId", trace_id_key);
      map.put("sofaRpcId", rpc_id_key);
      map.put("sofaPenAttrs", pen_attrs);
    }
    return map;
  }
}
