package com.apptimize;

import android.view.View;

import java.util.Collection;
import java.util.Map;

/**
 * What a view tracker hands to {@link PathIndex#select}: the view, the property registry and the tracker's
 * map of expected values. The map is refilled from the config elements that apply to the view: each
 * property element (Slot) names a binding of the view's class and gives its value in model form.
 */
public class SnapshotContext {
    private final PropertyRegistry registry;
    private final View view;
    private final Map<ViewPropertyBinding<?, ?, ?>, Object> expectedValues;

    public SnapshotContext(PropertyRegistry registry, View view, Map<ViewPropertyBinding<?, ?, ?>, Object> expectedValues) {
        this.registry = registry;
        this.view = view;
        this.expectedValues = expectedValues;
        // The constructor empties the tracker's map, so values from an earlier pass never survive;
        // only what apply() puts afterwards counts.
        expectedValues.clear();
    }

    /** Takes the values of the property elements whose binding the view has. */
    public void apply(Collection<Element> elements) {
        for (Element element : elements) {
            if (!(element instanceof Slot)) {
                continue;
            }
            Slot slot = (Slot) element;
            ViewPropertyBinding<?, ?, ?> binding = registry.find(view, slot.getType());
            // A property the view's class has no binding for is logged and skipped rather than
            // ending the pass.
            if (binding == null) {
                ApptimizeLog.debugNoTrace(PropertyRegistry.tag, slot.getType() + " / " + view.getClass().getName());
                continue;
            }
            // A later element for the same binding overwrites an earlier one: the last one wins.
            expectedValues.put(binding, slot.getValue());
        }
    }
}
