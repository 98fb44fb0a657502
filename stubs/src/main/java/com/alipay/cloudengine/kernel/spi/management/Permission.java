/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.management;

public interface Permission {

    /** An attribute that can be read only. */
    Permission readonly = new Permission() {
        @Override
        public String toString() {
            return "readonly";
        }
    };

    /** An attribute that can be read and set. */
    Permission writable = new Permission() {
        @Override
        public String toString() {
            return "writable";
        }
    };
}
