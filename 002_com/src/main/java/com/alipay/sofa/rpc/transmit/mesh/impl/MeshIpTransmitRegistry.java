/*
 * Exposes the dsr transmit registry's publishing and subscribing under the extension name mesh,
 * adding nothing of its own.
 */
package com.alipay.sofa.rpc.transmit.mesh.impl;

import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.transmit.registry.impl.DsrIpTransmitRegistry;

@Extension("mesh")
public class MeshIpTransmitRegistry extends DsrIpTransmitRegistry {

}
