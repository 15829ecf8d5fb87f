// Stand-in for NeoForge's interface net.neoforged.neoforge.common.util.Lazy: a value made on the first get()
// and kept.
package net.neoforged.neoforge.common.util;

import java.util.function.Supplier;

public interface Lazy<T> extends Supplier<T> {
    static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>() {
            private Supplier<T> pending = supplier;
            private T value;

            @Override
            public T get() {
                if (pending != null) {
                    value = pending.get();
                    pending = null;
                }
                return value;
            }
        };
    }
}
