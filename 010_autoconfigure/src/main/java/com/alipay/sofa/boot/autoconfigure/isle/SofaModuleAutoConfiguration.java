package com.alipay.sofa.boot.autoconfigure.isle;

import org.springframework.context.annotation.Configuration;

/**
 * Base auto-configuration of the module runtime; the enterprise stage is ordered before it.
 */
@Configuration
public class SofaModuleAutoConfiguration {
}
