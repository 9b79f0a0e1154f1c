/*
 * Node that holds already parsed child nodes and, when expanded, hands them back unchanged
 * together with the current component name.
 */
package io.evdezo.nodes;

import android.content.Context;
import android.util.Pair;

import io.evdezo.core.json.CoreJSONObject;
import io.evdezo.parser.NodeParser;

import java.util.ArrayList;

public final class ChildrenNode extends ViewNode {
    public ArrayList<ViewNode> children;

    public ChildrenNode(Context context, CoreJSONObject jsonObject, String path, String jsonString) {
        super();
        // Children are parsed once here from the "s" array, so expand never parses again and
        // returns the same list each time.
        this.children = NodeParser.parseNodes(path, jsonString, jsonObject.optJSONArray("s"), context);
    }

    @Override
    public final Pair<String, ArrayList<ViewNode>> expand(String viewJSONString, String currentComponent) {
        return new Pair<>(currentComponent, this.children);
    }
}
