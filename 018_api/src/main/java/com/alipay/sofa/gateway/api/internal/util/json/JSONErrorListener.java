package com.alipay.sofa.gateway.api.internal.util.json;

/**
 * Listener given the source text, then each error message with its column, then an end call.
 */
public interface JSONErrorListener {

    void start(String source);

    void error(String message, int col);

    void end();

}
