/* Stand-in for the modular Spring Boot runtime's model-creating stage: keeps the application
   context it works for. */
package com.alipay.sofa.isle.stage;

import org.springframework.context.support.AbstractApplicationContext;

public class ModelCreatingStage {

    protected final AbstractApplicationContext applicationContext;

    public ModelCreatingStage(AbstractApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
