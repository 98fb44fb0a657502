/*
 * Server-side response filter that ends the span opened by TraceRequestFilter. It records the
 * response length on the current log context when one exists, then passes the HTTP status as text
 * to requestProcessed. Any Throwable is caught and logged as a warning, so a tracing error does
 * not leave the filter.
 */
package com.alipay.sofa.rest.common.tracer.server;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.SofaRestLogContext;
import com.alipay.common.tracer.tracer.SofaRestTracer;
import com.alipay.sofa.rest.log.RestLoggerFactory;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;

/**
 * Add Trace to Response
 */
@Priority(100)
@Provider
public class TraceResponseFilter implements ContainerResponseFilter {

  private static final Logger logger = RestLoggerFactory.getLogger(TraceResponseFilter.class);

  @Override
  public void filter(ContainerRequestContext requestContext,
                     ContainerResponseContext responseContext) throws IOException {
      try{
          SofaRestTracer sofaRestTracer = TracerFactory.getSofaRestTracer();
          SofaRestLogContext sofaRestLogContext = (SofaRestLogContext) AbstractLogContext.get();
          // With no context, the size is skipped, but requestProcessed is still called.
          if (sofaRestLogContext != null) {
              sofaRestLogContext.setResponseSize(responseContext.getLength());
          }

          sofaRestTracer.requestProcessed(String.valueOf(responseContext.getStatus()));
      }catch (Throwable e){
           // Only the message is logged, not the stack trace.
           logger.warn("trace response failed! {}",e.getMessage());
      }

  }
}
