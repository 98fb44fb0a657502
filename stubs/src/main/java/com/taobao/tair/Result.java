/* Stand-in for the tair cache client's call result: a code and a value. */
package com.taobao.tair;

import java.io.Serializable;

public class Result<V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private ResultCode        rc;
    private V                 value;

    public Result(ResultCode rc) {
        this.rc = rc;
    }

    public Result(ResultCode rc, V value) {
        this.rc = rc;
        this.value = value;
    }

    public ResultCode getRc() {
        return rc;
    }

    public V getValue() {
        return value;
    }

    public boolean isSuccess() {
        return rc.isSuccess();
    }
}
