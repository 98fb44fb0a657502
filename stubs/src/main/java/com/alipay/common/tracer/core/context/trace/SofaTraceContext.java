/* Stand-in for the tracer's per-thread stack of open spans. */
package com.alipay.common.tracer.core.context.trace;

import com.alipay.common.tracer.core.span.SofaTracerSpan;

import java.util.ArrayDeque;
import java.util.Deque;

public class SofaTraceContext {

    private final ThreadLocal<Deque<SofaTracerSpan>> spans = new ThreadLocal<Deque<SofaTracerSpan>>() {
        @Override
        protected Deque<SofaTracerSpan> initialValue() {
            return new ArrayDeque<SofaTracerSpan>();
        }
    };

    /**
     * Spans stack here; the tracer's thread-local context keeps a single span, which each push
     * replaces.
     */
    public void push(SofaTracerSpan span) {
        if (span != null) {
            spans.get().push(span);
        }
    }

    /** the current span, or null */
    public SofaTracerSpan getCurrentSpan() {
        return spans.get().peek();
    }

    public SofaTracerSpan pop() {
        return spans.get().poll();
    }

    public int getThreadLocalSpanSize() {
        return spans.get().size();
    }

    public boolean isEmpty() {
        return spans.get().isEmpty();
    }

    public void clear() {
        spans.get().clear();
    }
}
