// Stand-in for GeckoView (not served by any registry here): a value that arrives later; consumers run when it completes.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T value);
    }

    private boolean complete;
    private T value;
    private final List<Consumer<T>> consumers = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T value) {
        if (complete) {
            throw new IllegalStateException("result is already complete");
        }
        this.value = value;
        complete = true;
        for (Consumer<T> consumer : consumers) {
            consumer.accept(value);
        }
        consumers.clear();
    }

    public GeckoResult<Void> accept(Consumer<T> consumer) {
        GeckoResult<Void> next = new GeckoResult<>();
        Consumer<T> chained = v -> {
            consumer.accept(v);
            next.complete(null);
        };
        // Consumers run at once on the calling thread here, whereas GeckoView's GeckoResult posts
        // them to the Looper of the thread that created it.
        if (complete) {
            chained.accept(value);
        } else {
            consumers.add(chained);
        }
        return next;
    }
}
