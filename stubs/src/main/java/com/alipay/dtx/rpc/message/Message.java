/* Stand-in for the transaction coordinator's (com.alipay.dtx) protocol message: a type and its properties. */
package com.alipay.dtx.rpc.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Message implements Serializable {

    private static final long   serialVersionUID = 1L;

    private String              type;

    private Map<String, String> properties       = new HashMap<String, String>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
