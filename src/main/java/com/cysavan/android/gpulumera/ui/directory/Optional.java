/*
 * Minimal optional value: Present wraps one value, Empty holds none, and ifPresent runs an Applier
 * only for Present. It is Iterable through toList, so a for-each loop runs once or not at all.
 * empty() builds a new Empty on every call.
 */
package com.cysavan.android.gpulumera.ui.directory;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class Optional<T> implements Iterable<T> {
    public abstract void ifPresent(Applier<T> applier);

    public static <S> Optional<S> of(S value) {
        return new Present<>(value);
    }

    public static <S> Optional<S> empty() {
        return new Empty<>();
    }

    public abstract List<T> toList();

    @Override
    public Iterator<T> iterator() {
        return toList().iterator();
    }

    public static class Present<T> extends Optional<T> {
        private final T value;

        /**
         * No null check: Present(null) is allowed, ifPresent then passes null and toString prints
         * Some(null).
         */
        public Present(T value) {

            this.value = value;
        }

        @Override
        public void ifPresent(Applier<T> applier) {
            applier.apply(getValue());
        }

        public T getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.format("Some(%s)", String.valueOf(getValue()));
        }

        @Override
        public List<T> toList() {
            // singletonList is immutable, so neither toList nor iterator can change the held
            // value.
            return Collections.singletonList(getValue());
        }
    }

    public static class Empty<T> extends Optional<T> {
        @Override
        public void ifPresent(Applier<T> applier) {
        }

        @Override
        public String toString() {
            return "None";
        }

        @Override
        public List<T> toList() {
            return Collections.emptyList();
        }
    }
}
