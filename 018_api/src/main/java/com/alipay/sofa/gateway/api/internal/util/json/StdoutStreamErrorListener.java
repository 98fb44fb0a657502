/*
 * Prints the text the inherited buffer collected to standard output when error reporting ends.
 */
package com.alipay.sofa.gateway.api.internal.util.json;

public class StdoutStreamErrorListener extends BufferErrorListener {

    @Override
    public void end() {
        System.out.print(buffer.toString());
    }

}
