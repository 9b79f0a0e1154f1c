package io.evdezo.segment;

import android.content.Context;
import android.content.SharedPreferences;

import io.evdezo.core.criteria.HSLCriteriaAttributes;
import io.evdezo.core.criteria.HSLCriteriaBuilder;
import io.evdezo.core.criteria.node.HSLCriteriaNode;
import io.evdezo.core.filters.HSLFiltersInternal;
import io.evdezo.core.json.CoreJSONObject;
import io.evdezo.core.logger.HSLLogger;
import io.evdezo.core.module.EventData;

import java.util.HashSet;

/**
 * Holds one segment's parsed criteria, or one stop condition's, and evaluates it against event
 * data.
 */
public final class SegmentCriteria {

    public final String segmentName;
    public final Context context;
    public HashSet usedKeys = new HashSet<>();

    public HSLCriteriaAttributes criteriaAttributes;
    public boolean cachedResult;

    /**
     * Segment criteria or stop condition initialiser
     * @param context android context object
     * @param segmentName name of the segment
     * @param criteriaJson segment criteria as json
     * @param isStopCondition pass true if this criteria is used for stop condition else false
     */
    public SegmentCriteria(Context context, String segmentName, CoreJSONObject criteriaJson, boolean isStopCondition) {

        this.context = context;
        this.segmentName = segmentName;
        // Set before building, because buildCriteria skips building entirely when this is true,
        // leaving criteriaAttributes null.
        this.cachedResult = isSmtEval(criteriaJson);

        if (isStopCondition) {
            buildStopCondition(criteriaJson);
        } else {
            buildCriteria(criteriaJson);
        }
    }

    public static boolean isSmtEval(CoreJSONObject criteriaJson) {

        final String eval = criteriaJson.optString("eval");

        if (eval != null) {
            return eval.equals("smt");
        }

        // default case
        return false;
    }

    public final void buildCriteria(CoreJSONObject criteriaJson) {

        if (cachedResult) {
            return;
        }

        // A missing "criteria" object, or a null build result, leaves any earlier
        // criteriaAttributes in place instead of clearing it.
        CoreJSONObject criteria = criteriaJson.optJSONObject("criteria");
        HSLCriteriaAttributes criteriaAttributes = null;

        if (criteria != null) {
            // The builder adds the attribute keys it reads to usedKeys, so this shared set fills
            // up as a side effect.
            criteriaAttributes = HSLCriteriaBuilder.build(segmentName, criteria, null,
                    new HSLCriteriaAttributes(), true, usedKeys);
        }

        if (criteriaAttributes != null) {
            this.criteriaAttributes = criteriaAttributes;
        }
    }

    public final void buildStopCondition(CoreJSONObject criteriaJson) {

        if (criteriaJson != null) {

            // Stop conditions pass the whole JSON to the builder rather than its "criteria"
            // member, and they are built even when eval is "smt".
            HSLCriteriaAttributes criteriaAttributes =
                    HSLCriteriaBuilder.buildStopConditionCriteria(segmentName, criteriaJson, usedKeys);

            if (criteriaAttributes != null) {
                this.criteriaAttributes = criteriaAttributes;
            }
        }
    }


    /**
     * Method to validate criteria of the segment
     * @param obj event data
     * @return boolean result of the evaluation
     */
    public final boolean evaluate(EventData obj) {

        // When the criteria JSON has eval "smt", the result is not computed here but read from the
        // "attribute_value_map" preferences under the segment name, and is false if no value is
        // stored.
        if (cachedResult) {

            SharedPreferences prefs = context.getSharedPreferences(
                    "attribute_value_map", Context.MODE_PRIVATE);

            return prefs.getBoolean(segmentName, false);
        }

        boolean result = true;   // default case has to be true if criteria is null

        if (criteriaAttributes != null && criteriaAttributes.getHslCriteriaNode() != null) {
            HSLCriteriaNode criteria = criteriaAttributes.getHslCriteriaNode();
            // The filter list is stored on the holder and shared, so later evaluations reuse the
            // first list fetched.
            FilterHolder filterHolder = FilterHolder.getInstance(context);
            // filters are loaded lazily on first evaluation
            if (filterHolder.allFilters == null) {
                filterHolder.allFilters = HSLFiltersInternal.getInstance().getAllFilters();
            }
            result = criteria.evaluate(filterHolder.allFilters, null, obj);
        }

        HSLLogger.d("The evaluated value for the segment " + segmentName + " is " + result);
        return result;
    }
}
