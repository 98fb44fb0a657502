/*
 * Response wrapper that sends everything written through getOutputStream or getWriter into one
 * in-memory buffer instead of the wrapped response. getContentAsBytes takes a single snapshot and
 * caches it, and reWriteBytes2OriginResponse writes that snapshot to the original response. It
 * must be called after getContentAsBytes, since bytes stays null until then.
 */
package com.alipay.sofa.gateway.api.filter.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 可重复写的Response
 */
public class RepeatableWriteHttpServletResponse extends
                                               HttpServletResponseWrapper {
    private final DelegateServletOutputStream delegateServletOutputStream = new DelegateServletOutputStream();
    private byte[]                            bytes;
    private HttpServletResponse               originalResponse;
    private PrintWriter                       writer;

    public RepeatableWriteHttpServletResponse(HttpServletResponse response) {
        super(response);
        this.originalResponse = response;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return delegateServletOutputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Created once, on first use, with the wrapped response's character encoding at that
            // moment; it writes into the same buffer as the stream, so both routes end up in the
            // captured content.
            writer = new PrintWriter(new OutputStreamWriter(delegateServletOutputStream.baos,
                getCharacterEncoding()));
        }
        return writer;
    }

    public byte[] getContentAsBytes() {
        // The first call fixes the result; anything written afterwards is not included.
        if (bytes == null) {
            // push anything still buffered in the writer into the captured content
            if (writer != null) {
                writer.flush();
            }
            bytes = delegateServletOutputStream.baos.toByteArray();
        }
        return bytes;
    }

    public void reWriteBytes2OriginResponse() throws IOException {
        this.originalResponse.getOutputStream().write(bytes);
    }

    private class DelegateServletOutputStream extends ServletOutputStream {

        private ByteArrayOutputStream baos = new ByteArrayOutputStream();

        /**
         * Writes go to memory and never block, so the stream always reports ready.
         */
        public boolean isReady() {
            return true;
        }
        @Override
        public void write(int b) throws IOException {
            this.baos.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            this.baos.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            this.baos.write(b, off, len);
        }

    }

}
