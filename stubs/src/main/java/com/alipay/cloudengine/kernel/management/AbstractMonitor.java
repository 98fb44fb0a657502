/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.management;

import com.alipay.cloudengine.kernel.management.resource.GridDumper;
import com.alipay.cloudengine.kernel.management.resource.ListDumper;
import com.alipay.cloudengine.kernel.spi.management.Permission;
import com.alipay.cloudengine.kernel.spi.management.ReadClosure;
import com.alipay.cloudengine.kernel.spi.management.ResourceAttribute;
import com.alipay.cloudengine.kernel.spi.management.ResourceMonitor;

import java.util.LinkedHashMap;
import java.util.Map;

/** A monitored resource with named attributes, a static (settings) and a dynamic (counters) dump. */
public class AbstractMonitor implements ResourceMonitor {

    private final String                      name;
    private final String                      type;
    private final Map<String, ReadClosure>    attributes  = new LinkedHashMap<String, ReadClosure>();
    private final Map<String, Permission>     permissions = new LinkedHashMap<String, Permission>();
    private ListDumper                        staticDumper;
    private GridDumper                        dynamicDumper;

    public AbstractMonitor(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public void put(ReadClosure closure, String key, Permission permission) {
        attributes.put(key, closure);
        permissions.put(key, permission);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public ResourceAttribute getAttribute(String key) {
        return attributes.get(key);
    }

    public Permission getPermission(String key) {
        return permissions.get(key);
    }

    public void setStaticDumper(ListDumper staticDumper) {
        this.staticDumper = staticDumper;
    }

    public void setDynamicDumper(GridDumper dynamicDumper) {
        this.dynamicDumper = dynamicDumper;
    }

    public String dumpStatic() {
        return staticDumper == null ? "" : staticDumper.dump();
    }

    public String dumpDynamic() {
        return dynamicDumper == null ? "" : dynamicDumper.dump();
    }
}
