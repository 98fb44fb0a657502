package com.alipay.sofa.dynamic.module.bridge.spring.converter;

import static org.junit.Assert.assertTrue;

import com.alipay.sofa.rpc.spring.binding.tr.TrBindingConverter;
import com.alipay.sofa.rpc.spring.binding.ws.WsBindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverterFactory;

import org.junit.Test;

/**
 * A module's binding converters come from the Guice bridge modules its class path registers
 * (BridgeGuiceModule by its ServiceLoader file): TR and WS.
 */
public class ModuleBindingConverterFactoryCreatorTest {

    @Test
    public void bridgeModuleBindsTrAndWsConverters() {
        BindingConverterFactory factory = new ModuleBindingConverterFactoryCreator()
            .createBindingConverter("demo_1.0.0");
        assertTrue(factory.getBindingConverterByTagName("binding.tr") instanceof TrBindingConverter);
        assertTrue(factory.getBindingConverterByTagName("binding.ws") instanceof WsBindingConverter);
    }
}
