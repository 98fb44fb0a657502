/* Stand-in for the VIP resolver's query: the product asked for, by an instance. */
package com.telnonor.antvip.client;

public class AntVipInstanceInfo {

    private String instanceId;

    private String product;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
