package com.torrerio.services.util;

/**
 * Visitor-style iteration that a visitor can stop early.
 */
public final class IterableUtil {

    private IterableUtil() {
    }

    /**
     * Visits the elements in order until the visitor returns true.
     *
     * @param iterable elements (null visits nothing)
     * @param visitor visitor
     */
    public static <T> void iterate(Iterable<T> iterable, Visitor<T> visitor) {
        if (iterable == null || visitor == null) {
            return;
        }
        for (T element : iterable) {
            if (visitor.visit(element)) {
                return;
            }
        }
    }

    /**
     * Callback of {@link IterableUtil#iterate(Iterable, Visitor)}.
     */
    public interface Visitor<T> {
        /**
         * @param element current element
         * @return true to stop the iteration
         */
        boolean visit(T element);
    }

    /**
     * Holder that carries a value out of an anonymous visitor.
     */
    public static class Container<T> {
        private T value;

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }
}
