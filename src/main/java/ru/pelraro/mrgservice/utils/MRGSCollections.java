/*
 * Finds the first element of a collection that a two-argument predicate pairs with a given lookup
 * value.
 */
package ru.pelraro.mrgservice.utils;

import java.util.Collection;

import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSCollections {
    public interface Predicate<T, U> {
        boolean match(T t, U u);
    }

    /**
     * Scans in the collection's iteration order and stops at the first match, so with duplicates
     * the earliest one wins; no match or an empty collection yields Optional.empty().
     */
    public static <T, U> Optional<T> find(Collection<T> collection, U obj, Predicate<T, U> predicate) {
        for (T t : collection) {
            if (predicate.match(t, obj)) return Optional.of(t);
        }
        return Optional.empty();
    }

}
