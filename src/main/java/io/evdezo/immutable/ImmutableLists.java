/*
 * Makes read-only snapshots of lists and compares lists element by element by identity. copyOf
 * returns a list already tagged with ImmutableListMarker as it is. Otherwise it copies the
 * elements into a fixed-size holder chosen by length: one field per element for up to five, an
 * array beyond that. Every holder extends AbstractList, so reads go through get and size while
 * add, set and remove throw UnsupportedOperationException. The marker also brings RandomAccess,
 * telling generic algorithms that indexed access is cheap.
 */
package io.evdezo.immutable;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class ImmutableLists {

    /**
     * Elements are read once at copy time, so later changes to original do not show in the result.
     * A null original fails with NullPointerException at size().
     */
    public static <T> List<T> copyOf(List<T> original) {
        List<T> arrayBackedList;
        // Any list carrying the marker is taken as already immutable and is shared rather than
        // copied.
        if (original instanceof ImmutableListMarker) {
            return original;
        }
        else {
            switch (original.size()) {
                case 0:
                    // The empty list does not carry the marker, so copying it again goes through
                    // the switch again and yields the same kind of list.
                    return Collections.emptyList();
                case 1:
                    return new SingletonList<>(original.get(0));
                case 2:
                    return new PairList<>(original.get(0), original.get(1));
                case 3:
                    return new TripleList<>(original.get(0), original.get(1), original.get(2));
                case 4:
                    return new QuadList<>(original.get(0), original.get(1), original.get(2),
                            original.get(3));
                case 5:
                    return new QuintList<>(original.get(0), original.get(1), original.get(2),
                            original.get(3), original.get(4));
                default:
                    // For example, a 7-element list becomes a 7-slot Object array. By the
                    // Collection contract, toArray returns an array the source keeps no reference
                    // to, so the snapshot is independent.
                    Object[] asArray = original.toArray();
                    arrayBackedList = new ArrayBackedList<>(asArray);
            }
        }
        return arrayBackedList;
    }

    /**
     * Compares two lists element by element by reference.
     */
    public static <T> boolean sameElements(List<? extends T> original, List<? extends T> new2) {
        // The same reference, including both lists being null, counts as equal without a scan.
        if (original == new2) {
            return true;
        }
        else {
            int size = original.size();

            if (size != new2.size()) {
                return false;
            }
            else {
                int i = 0;
                int limit = size;

                while (i < limit) {
                    // Uses != so equal but distinct objects differ: two lists holding separate new
                    // String("a") instances give false.
                    if (original.get(i) != new2.get(i)) {
                        return false;
                    }
                    i++;
                }

                return true;
            }
        }
    }

    /**
     * Tag checked by copyOf. Implementing it promises the list will not change, since copyOf
     * returns such lists without copying.
     */
    public interface ImmutableListMarker<E> extends List<E>, RandomAccess {
    }

    /**
     * One-element holder: index 0 returns first, and any other index throws.
     */
    public static final class SingletonList<E>
            extends AbstractList<E>
            implements ImmutableListMarker<E> {

        public final E first;

        public SingletonList(E first) {
            this.first = first;
        }

        public final E get(int index) {
            if (index != 0) throw new IndexOutOfBoundsException();
            else return first;
        }

        public final int size() {
            return 1;
        }
    }

    public static final class PairList<E>
            extends AbstractList<E>
            implements ImmutableListMarker<E> {

        public final E first;
        public final E second;

        public PairList(E first, E second) {
            this.first = first;
            this.second = second;
        }

        public final E get(int index) {
            switch(index) {
                case 0:
                    return this.first;
                case 1:
                    return this.second;
                default:
                    throw new IndexOutOfBoundsException();
            }
        }

        public final int size() {
            return 2;
        }
    }

    public static final class TripleList<E>
            extends AbstractList<E>
            implements ImmutableListMarker<E> {

        public final E first;
        public final E second;
        public final E third;

        public TripleList(E first, E second, E third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        public final E get(int index) {
            switch(index) {
                case 0:
                    return this.first;
                case 1:
                    return this.second;
                case 2:
                    return this.third;
                default:
                    throw new IndexOutOfBoundsException();
            }
        }

        public final int size() {
            return 3;
        }
    }


    public static final class QuadList<E>
            extends AbstractList<E>
            implements ImmutableListMarker<E> {

        public final E first;
        public final E second;
        public final E third;
        public final E fourth;

        public QuadList(E first, E second, E third, E fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }

        public final E get(int index) {
            switch(index) {
                case 0:
                    return this.first;
                case 1:
                    return this.second;
                case 2:
                    return this.third;
                case 3:
                    return this.fourth;
                default:
                    throw new IndexOutOfBoundsException();
            }
        }

        public final int size() {
            return 4;
        }
    }

    public static final class QuintList<E>
            extends AbstractList<E>
            implements ImmutableListMarker<E> {

        public final E first;
        public final E second;
        public final E third;
        public final E fourth;
        public final E fifth;

        public QuintList(E first, E second, E third, E fourth, E fifth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
            this.fifth = fifth;
        }

        public final E get(int index) {
            switch(index) {
                case 0:
                    return this.first;
                case 1:
                    return this.second;
                case 2:
                    return this.third;
                case 3:
                    return this.fourth;
                case 4:
                    return this.fifth;
                default:
                    throw new IndexOutOfBoundsException();
            }
        }

        public final int size() {
            return 5;
        }
    }

    /**
     * Wraps the given array without copying, so the caller must not change it afterwards. items is
     * public, so its slots can also be changed from outside.
     */
    public static final class ArrayBackedList<E>
            extends AbstractList<E>
            implements ImmutableListMarker<E> {
        public final Object[] items;

        public ArrayBackedList(Object[] items) {
            this.items = items;
        }

        public final E get(int index) {
            // Unchecked cast. An out-of-range index throws ArrayIndexOutOfBoundsException, a kind
            // of IndexOutOfBoundsException like the other holders throw.
            return (E) this.items[index];
        }

        public final int size() {
            return this.items.length;
        }
    }
}
