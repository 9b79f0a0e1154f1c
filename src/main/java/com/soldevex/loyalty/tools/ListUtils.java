/*
 * Computes the sorted elements of one list that do not occur in another.
 */
package com.soldevex.loyalty.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ListUtils {
    /**
     * Uses list2.contains, so every copy of a match goes: [3,1,3,2] minus [3] gives [1,2].
     * Elements must be mutually Comparable; exceptions are swallowed and the list built so far is
     * returned.
     */
    public static ArrayList difference(List list1, List list2) {
        ArrayList arr = new ArrayList();
        try {
            Collections.addAll(arr, list1.toArray());

            Iterator iter = arr.iterator();
            while (iter.hasNext()) {
                if (list2.contains(iter.next())) {
                    iter.remove();
                }
            }
            Collections.sort(arr);
        } catch (Exception e) {}
        return arr;
    }

}
