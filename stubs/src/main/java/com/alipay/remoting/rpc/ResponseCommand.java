/* Stand-in for the remoting layer's response frame: id, status, class name and content bytes. */
package com.alipay.remoting.rpc;

import java.io.Serializable;

public abstract class ResponseCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /** status of a frame: 0 success, 1 server error, 2 no processor, 3 serialization error */
    private int               id;

    private byte              serializer       = 1;

    private short             responseStatus;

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

    public short getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(short responseStatus) {
        this.responseStatus = responseStatus;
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

    public boolean isTrProtocol() {
        return trProtocol;
    }

    public void setTrProtocol(boolean trProtocol) {
        this.trProtocol = trProtocol;
    }
}
