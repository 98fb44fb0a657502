/* Stand-in for the remoting layer's request frame: id, serializer code, class name, header and content bytes. */
package com.alipay.remoting.rpc;

import java.io.Serializable;

public abstract class RequestCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private int               id;

    private byte              serializer       = 1;

    private int               timeout          = -1;

    private boolean           oneway;

    /** a frame of the TR protocol: its content in the TB remoting serialization, the serializer its code */
    private boolean           trProtocol;

    private byte[]            clazz;

    private byte[]            header;

    private byte[]            content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public byte getSerializer() {
        return serializer;
    }

    public void setSerializer(byte serializer) {
        this.serializer = serializer;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isOneway() {
        return oneway;
    }

    public void setOneway(boolean oneway) {
        this.oneway = oneway;
    }

    public byte[] getClazz() {
        return clazz;
    }

    public void setClazz(byte[] clazz) {
        this.clazz = clazz;
    }

    public byte[] getHeader() {
        return header;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public int getClazzLength() {
        return clazz == null ? 0 : clazz.length;
    }

    public int getHeaderLength() {
        return header == null ? 0 : header.length;
    }

    public int getContentLength() {
        return content == null ? 0 : content.length;
    }

    public boolean isTrProtocol() {
        return trProtocol;
    }

    public void setTrProtocol(boolean trProtocol) {
        this.trProtocol = trProtocol;
    }
}
