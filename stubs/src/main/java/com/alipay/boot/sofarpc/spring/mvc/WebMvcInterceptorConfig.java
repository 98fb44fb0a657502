/* Stand-in for the RPC client's MVC support that clears the RPC context after web requests: a
   plain MVC configurer with no work of its own here. */
package com.alipay.boot.sofarpc.spring.mvc;

import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public class WebMvcInterceptorConfig implements WebMvcConfigurer {
}
