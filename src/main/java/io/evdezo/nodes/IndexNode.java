/*
 * Leaf node that carries an index and a local index read from its JSON; expanding it always yields
 * an empty child list.
 */
package io.evdezo.nodes;

import android.content.Context;
import android.util.Pair;

import io.evdezo.core.json.CoreJSONObject;

import java.util.ArrayList;

public final class IndexNode extends ViewNode {

    public String localIndex;

    public IndexNode(Context context, CoreJSONObject jsonObject, String path, String jsonString ) {
        super(context, jsonObject, path, jsonString);
        // The index goes through the inherited setter, while the local index from "lidx" stays in
        // this class's own field.
        setIndex(jsonObject.optString("idx"));
        this.localIndex = jsonObject.optString("lidx");
    }

    @Override
    public final Pair<String, ArrayList<ViewNode>> expand(String viewJSONString, String currentComponent) {
        return new Pair<>(currentComponent, new ArrayList<>());
    }

    public final String getLocalIndex() {
        return this.localIndex;
    }
}
