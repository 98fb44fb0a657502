/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.archetype;

import java.util.jar.Manifest;

public interface ManifestFragmentService {
    Manifest getManifestFragment();
}
