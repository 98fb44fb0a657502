/*
 * Holds a message body as raw bytes alongside its text, decoded with the current charset each time
 * bytes are given.
 */
package com.alipay.sofa.gateway.api.internal.util.network;

import java.io.UnsupportedEncodingException;

public class Body {

    private byte[] body;

    private String strBody;

    private String charset;

    public Body(byte[] body, String charset) throws UnsupportedEncodingException {
        this.body = body;
        this.charset = charset;
        // An unknown charset name throws UnsupportedEncodingException here.
        this.strBody = new String(body, charset);
    }

    public String getBody() {
        return strBody;
    }

    public byte[] getBodyBytes() {
        return body;
    }

    public void setBody(byte[] body) throws UnsupportedEncodingException {
        this.body = body;
        this.strBody = new String(body, charset);
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        // Does not re-decode strBody; the new charset only affects the next setBody call.
        this.charset = charset;
    }
}
