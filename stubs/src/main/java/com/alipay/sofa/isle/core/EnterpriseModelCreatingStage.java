/* Stand-in for the enterprise form of the modular Spring Boot runtime's model-creating stage. */
package com.alipay.sofa.isle.core;

import com.alipay.sofa.isle.stage.ModelCreatingStage;

import org.springframework.context.support.AbstractApplicationContext;

public class EnterpriseModelCreatingStage extends ModelCreatingStage {

    public EnterpriseModelCreatingStage(AbstractApplicationContext applicationContext) {
        super(applicationContext);
    }
}
