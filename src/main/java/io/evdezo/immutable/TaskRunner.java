/*
 * Declares running a ValueSupplier for its result, a drain call, and posting a Task.
 */
package io.evdezo.immutable;

import io.evdezo.tasks.Task;

public interface TaskRunner {
    <V> V execute(ValueSupplier<V> task);

    void drain();

    void post(Task task);
}
