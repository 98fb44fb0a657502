package com.alipay.cloudengine.example.sample;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/** The REST service of the sample application. */
@Path("/sample")
public interface SampleRestService {
    @GET
    @Path("/hello/{name}")
    @Produces("text/plain")
    String hello(@PathParam("name") String name);
}
