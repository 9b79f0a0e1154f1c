package io.evdezo.expandable;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.annotation.Nullable;

public final class ExpandableListPositions {

    /**
     * Returns "-1:index" for a header, "-2:offset" for a footer, otherwise "group:offset"; any
     * Throwable yields null. Indexes count only the views currently attached to the list.
     */
    @Nullable
    public static String describeChildPosition(ExpandableListView listView,
                                               View child) {
        try {
            int index = listView.indexOfChild(child);
            int headerCount = listView.getHeaderViewsCount();
            int footerCount = listView.getFooterViewsCount();
            // Example: 10 attached views, 2 headers and 1 footer give 7 body views; index 9 gives
            // indexWithoutHeaders 7, which is not below 7, so the result is "-2:0".
            int visibleBodyCount = listView.getChildCount() - headerCount - footerCount;
            int indexWithoutHeaders = index - headerCount;

            // A view not in the list gets index -1, which is below headerCount, so it is reported
            // as "-1:-1".
            if (index < headerCount) {
                return "-1" + ":" + index; // header view
            }
            else if (indexWithoutHeaders >= visibleBodyCount) {
                return "-2" + ":" + (indexWithoutHeaders - visibleBodyCount);  // footer view
            }
            return ExpandableListPositions.describeExpandableListChildPosition(listView, indexWithoutHeaders); // groupPosition : childPosition

        } catch (Throwable e) {
            // ignore
        }
        return null;
    }

    /**
     * Provide the expandable group position and NOT flat position in expandable list model
     *
     * @param expandableListView the list to inspect
     * @param flatListPosition   position among the children that are neither headers nor footers
     * @return "groupPosition:offset", where offset 0 is the group view itself,
     * or "-1:-1" if no group covers the position
     */
    private static String describeExpandableListChildPosition(
            ExpandableListView expandableListView, int flatListPosition) {
        int groupCount;
        int groupPosition = -1;
        int childPosition = -1;
        // Lets iterate through each group view and for each group view
        // add 1 (for group view) + child count if group is expanded
        ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
        groupCount = adapter.getGroupCount();
        // Example: group 0 collapsed (size 1), group 1 expanded with 3 children (size 4). For
        // position 3, group 0 gives 0+1 < 4 and the cursor moves to 1; group 1 gives 1+4 >= 4, so
        // the result is "1:2", its second child.
        for (int i = 0, flatCursor = 0; i < groupCount; i++) {
            int groupChildren = 0;
            boolean groupExpanded = expandableListView.isGroupExpanded(i);
            try {
                // An adapter that throws here counts as a group with no children.
                groupChildren = adapter.getChildrenCount(i);
            } catch (Throwable t) {
                // ignore
            }
            // account for the group view
            int groupFlatSize = 1;
            if (groupExpanded) {
                // children are only shown when the group is expanded
                groupFlatSize = 1 + groupChildren;
            }
            // counter + current count in group > index
            // => is the children node ?
            if (flatCursor + groupFlatSize < flatListPosition + 1) {
                // keep looking for the cursor position
                flatCursor += groupFlatSize;
            }
            // found the group view + valid index
            else {
                groupPosition = i;
                //Lets deduct the child view count and set the children position of the group view
                childPosition = flatListPosition - flatCursor;
                //Exit the loop since we have found what we came for
                break;
            }
        }
        // Stays "-1:-1" when the position lies past the last group.
        return groupPosition + ":" + childPosition;
    }
}
