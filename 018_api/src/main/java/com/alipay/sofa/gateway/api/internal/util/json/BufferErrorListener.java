/*
 * Turns JSON parse errors into readable text. Each error appends a message, the full input and a
 * caret under the failing column. start must come first, because it records the input and clears
 * any earlier text.
 */
package com.alipay.sofa.gateway.api.internal.util.json;

/**
 * Collects the source and each error message with its position into a buffer.
 */
public class BufferErrorListener implements JSONErrorListener {

    protected StringBuffer buffer;

    private String         input;

    public BufferErrorListener() {
        this.buffer = new StringBuffer();
    }

    @Override
    public void start(String input) {
        this.input = input;
        buffer.setLength(0);
    }

    @Override
    public void error(String type, int col) {
        buffer.append("expected ").append(type).append(" at column ").append(col).append("\n");
        buffer.append(input).append("\n");
        // col is 1-based: col 3 emits two spaces, so the caret sits under the third character, and
        // col 1 or less emits none.
        for (int i = 0; i < col - 1; i++) {
            buffer.append(' ');
        }
        buffer.append("^\n");
    }

    @Override
    public void end() {
    }
}
