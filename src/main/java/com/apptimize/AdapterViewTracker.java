/*
 * Tracks an AdapterView the way the base tracker does, with two differences: it builds child
 * trackers through the event factory's adapter-child method, keyed by each child's adapter
 * position, and it reports one trait when the view is clickable.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewTracker extends ViewTracker {
    /**
     * Typed weak handle on the same view the base class holds, so collectChildren can call
     * AdapterView methods; once the view is collected, the tracker reports no children.
     */
    private final WeakReference<AdapterView> adapterRef;
    private final EventSink childFactory;
    private static final String clickTrait;

    // Decodes the click trait string
    static {
        char ac[] = "".toCharArray();
        for (int j = 0; j < ac.length; j++) {
            char c = ac[j];
            char c1;
            // The key char is chosen by position modulo 5, so the key repeats every five chars.
            switch (j % 5) {
                case 0: // '\0'
                    c1 = '_';
                    break;

                case 1: // '\001'
                    c1 = '\t';
                    break;

                case 2: // '\002'
                    c1 = '+';
                    break;

                case 3: // '\003'
                    c1 = '\037';
                    break;

                default:
                    c1 = '\n';
                    break;
            }
            ac[j] = (char) (c ^ c1);
        }

        clickTrait = (new String(ac)).intern();
    }

    public AdapterViewTracker(AdapterView av, TreeSource source, Integer index, EventSink eventFactory) {
        super(av, source, index, eventFactory);

        adapterRef = new WeakReference<>(av);
        childFactory = eventFactory;
    }

    @Override
    protected List<BindingTarget> collectChildren() {
        ArrayList<BindingTarget> nodes = new ArrayList<>();
        final AdapterView view = adapterRef.get();
        if (view == null) {
            return nodes;
        }

        final int count = view.getChildCount();
        for (int i = 0; i < count; ++i) {
            if (childFactory.canTrack(view.getChildAt(i))) {
                final View child = view.getChildAt(i);
                // getPositionForView gives the adapter position of the item the child currently
                // shows, so the child is identified by that item rather than by its slot among the
                // visible children.
                nodes.add(childFactory.createAdapterChildTracker(child, this, view.getPositionForView(child)));
            }
        }
        return nodes;
    }

    @Override
    protected JSONArray buildTraits(View view) {
        JSONArray traits = new JSONArray();
        if (view.isClickable()) {
            traits.put(clickTrait);
        }

        return traits;
    }
}
