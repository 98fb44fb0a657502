/* Stand-in for the notify message whose body is a byte array. */
package com.taobao.notify.message;

public class BytesMessage extends Message {

    private static final long serialVersionUID = 1L;

    private byte[]            body;

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
