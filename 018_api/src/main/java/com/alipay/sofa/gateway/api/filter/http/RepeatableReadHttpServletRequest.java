/*
 * Reads the whole request body into memory once, then serves it again from memory on every
 * getInputStream or getReader call. Later filters and the servlet can therefore each read the full
 * body.
 */
package com.alipay.sofa.gateway.api.filter.http;

import com.alipay.sofa.gateway.api.internal.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 可重复读的Request：body在构造时读入内存
 */
public class RepeatableReadHttpServletRequest extends HttpServletRequestWrapper {

    private final byte[] content;

    public RepeatableReadHttpServletRequest(HttpServletRequest request) throws IOException {
        super(request);
        // The body is read in full at construction, so the original stream is used up here and
        // large bodies stay in memory.
        this.content = IOUtils.toByteArray(request.getInputStream());
    }

    public byte[] getContentAsBytes() {
        // Returns the buffered array itself, so any change made to it shows in later reads.
        return content;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // A new stream over the buffered bytes on each call, so every reader starts at the first
        // byte.
        final ByteArrayInputStream in = new ByteArrayInputStream(content);
        return new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Uses the request's declared encoding when there is one and falls back to UTF-8
        // otherwise.
        String charset = getCharacterEncoding() != null ? getCharacterEncoding() : "UTF-8";
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }
}
