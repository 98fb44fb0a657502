/*
 * Reads method-level TR binding settings from a method XML element into an
 * AlipayTrBindingMethodInfo. creatMethodInfo supplies the object and postProcessMethodInfo then
 * fills it. When isInbinding is true it takes the reference-side path (sync-tx flag and extension
 * attributes); otherwise it takes the service-side path (retry and re-ack). Both paths cast the
 * info object to AlipayTrBindingMethodInfo, so they expect the instance that creatMethodInfo made.
 */
package com.alipay.sofa.rpc.spring.binding.tr;

import com.alipay.sofa.rpc.api.binding.tr.AlipayTrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.rpc.spring.binding.spi.BindingCovertMethodHook;
import com.google.common.base.Strings;

import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * TR binding 方法级配置解析
 */
public class TrBindingConvertMethodHook implements BindingCovertMethodHook<TrBindingMethodInfo> {
    @Override
    public TrBindingMethodInfo creatMethodInfo() {
        return new AlipayTrBindingMethodInfo();
    }

    private void parseRefMethodInfo(Element methodElement,
                                    TrBindingMethodInfo methodInfo) {
        AlipayTrBindingMethodInfo method = (AlipayTrBindingMethodInfo) methodInfo;
        String syncTx = methodElement.getAttribute("relibale.syncTx"); //$NON-NLS-1$
        if (!Strings.isNullOrEmpty(syncTx)) {
            // Boolean.valueOf ignores case and turns any text other than "true" into false. An
            // absent attribute reads as an empty string and leaves the field unchanged.
            method.setSyncTx(Boolean.valueOf(syncTx));
        }
        // read method level service binding attributes for sofa ext
        // 解析方法级扩展属性
        Element methodSpecial = DomUtils.getChildElementByTagName(methodElement, "attributes"); //$NON-NLS-1$
        if (methodSpecial != null) {
            // for sofa extends  parse
            NamedNodeMap attributes = methodSpecial.getAttributes();
            for (int idx = 0; idx < attributes.getLength(); ++idx) {
                Node attr = attributes.item(idx);
                String key = attr.getLocalName();
                // Both spellings set the timeout and are stored under the single key "_TIMEOUT",
                // so clientTimeout="3000" gives timeout 3000 and property _TIMEOUT=3000. A
                // non-numeric value makes Long.parseLong throw.
                if ("clientTimeout".equals(key)
                        || "_TIMEOUT".equals(key)) {
                    method.setTimeout(Long.parseLong(attr.getNodeValue()));
                    key = "_TIMEOUT";
                }
                // Any other attribute is copied unchanged under its local name.
                method.getMethodProperties().put(key, attr.getNodeValue());
            }
        }
    }

    private void parseSerMethodInfo(Element methodElement,
                                    TrBindingMethodInfo methodInfo) {
        AlipayTrBindingMethodInfo method = (AlipayTrBindingMethodInfo) methodInfo;
        // retry is set every time; a missing attribute gives -10 from parseInt.
        method.setRetry(parseInt(methodElement.getAttribute("reliable.retry")));
        String reAck = methodElement.getAttribute("reliable.reAck");
        if (!Strings.isNullOrEmpty(reAck)) {
            method.setReAck(Boolean.valueOf(reAck));
        }
    }

    @Override
    public void postProcessMethodInfo(Element methodElement,
                                      TrBindingMethodInfo methodInfo, boolean isInbinding) {
        if (isInbinding) {
            parseRefMethodInfo(methodElement, methodInfo);
        } else {
            parseSerMethodInfo(methodElement, methodInfo);
        }
    }

    /**
     * Returns -10 for null or empty input. Any other text must be a valid int, or
     * NumberFormatException is thrown.
     */
    public int parseInt(String str) {
        if (!Strings.isNullOrEmpty(str)) {
            return Integer.parseInt(str);
        }
        return -10;
    }

}
