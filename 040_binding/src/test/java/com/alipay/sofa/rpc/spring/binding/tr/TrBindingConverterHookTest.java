/*
 * Parses a small binding.tr element whose reliable child names TxHandler as its syncTxHandler
 * class. It converts the element with the TrBindingConverter from a Guice injector over
 * BindingHookModule, marking the context as an in-binding and giving it this test's class loader.
 * The test passes if the TR binding parameter holds a TxHandler instance.
 */
package com.alipay.sofa.rpc.spring.binding.tr;

import com.alipay.sofa.rpc.api.binding.tr.AlipayTrBindingParam;
import com.alipay.sofa.rpc.api.binding.tr.TrBinding;
import com.alipay.sofa.rpc.integration.binding.module.BindingHookModule;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.alipay.sofa.service.hsf.tbremoting.invoke.reliable.syntx.SofaSyncTxCallback;
import com.google.inject.Guice;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;

import static org.junit.Assert.assertTrue;

/**
 * The sync-tx handler named in a TR reference's reliable element is built by the binding
 * converter's hook.
 */
public class TrBindingConverterHookTest {

    /**
     * Public and static, so it can be instantiated from its class name without an enclosing test
     * instance.
     */
    public static class TxHandler implements SofaSyncTxCallback {
        public TxStatus getTransactionStatus(Object ctxObject, String txId) {
            return TxStatus.COMMITED;
        }
    }

    @Test
    public void syncTxHandlerIsBuiltFromItsClass() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element element = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
            "<binding.tr><reliable><syncTxHandler class=\"" + TxHandler.class.getName()
                    + "\"/></reliable></binding.tr>"))).getDocumentElement();
        BindingConverterContext context = new BindingConverterContext();
        context.setInBinding(true);
        // The class loader of this test can see the nested TxHandler class named in the XML.
        context.setAppClassLoader(getClass().getClassLoader());
        TrBinding binding = Guice.createInjector(new BindingHookModule())
            .getInstance(TrBindingConverter.class).convert(element, context);
        // The cast holds only if the converter produced TR parameters; the handler must be a
        // TxHandler, not merely any callback.
        assertTrue(((AlipayTrBindingParam) binding.getParam()).getSyncTxHandler() instanceof TxHandler);
    }
}
