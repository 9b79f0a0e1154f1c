package com.navercorp.volleyextensions.view;

/**
 * Contract for objects whose state can be captured with save() and later written back with
 * restore().
 */
interface Restorable<T> {

    /**
     * @return the internal state of this object.
     *         This should be store-able.
     */
    public T save();

    /**
     * restores a copy of the state to this object.
     * e.g: updates values etc with the given value.
     *
     * @param toRestore store-ed state that needs to be restored.
     */
    public void restore(T toRestore);
}
