/*
 * Single-method source of a value of type V, taken by TaskRunner.execute.
 */
package io.evdezo.immutable;

public interface ValueSupplier<V> {
    V call();
}
