/*
 * Converts between StateDrawableData, which pairs state sets with drawables, and a JSON model.
 * toModel writes each state set as an int array together with its drawable, encoded by
 * DrawableEncoder, and toView rebuilds a StateListDrawable from such JSON. Entries marked with a
 * flag are collected as flagged state sets and get no drawable. The static initializer fills the
 * string table and, only after its last slot, sets tag and the shared cache.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateListDrawableConverter implements Converter<JSONObject, StateDrawableData> {

    private static final String  tag;

    /**
     * Per-instance encoder built from the ConfigContext; it converts each drawable in both
     * directions.
     */
    private DrawableEncoder encoder;

    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        String[] local = new String[9];
        String key = "";
        int idx = -1;
        xor:
        while (true) {
            char[] value = key.toCharArray();
            int valueLength = value.length;
            int i = 0;
        j1:
            while (i < valueLength) {
                char c = value[i];
                char k;
                switch (i % 5) {
                    case 0:
                        k = ':';
                        break;
                    case 1:
                        k = '[';
                        break;
                    case 2:
                        k = 'r';
                        break;
                    case 3:
                        k = '\u0012';
                        break;
                    default:
                        k = 'Y';
                }
                value[i] = (char) (c ^ k);
                ++i;
                if (i < valueLength) {
                    continue j1;
                } else {
                    break;
                }
            }
            String v = new String(value).intern();
            // Nine slots are filled in order 0 to 8: the first pass goes to default and fills slot
            // 0, and case 7 fills slot 8, then assigns strings, tag and cache.
            switch (idx) {
                case 0:
                    local[1] = v;
                    key = "";
                    idx = 1;
                    continue xor;
                case 1:
                    local[2] = v;
                    key = "";
                    idx = 2;
                    continue xor;
                case 2:
                    local[3] = v;
                    key = "";
                    idx = 3;
                    continue xor;
                case 3:
                    local[4] = v;
                    key = "";
                    idx = 4;
                    continue xor;
                case 4:
                    local[5] = v;
                    key = "";
                    idx = 5;
                    continue xor;
                case 5:
                    local[6] = v;
                    key = "";
                    idx = 6;
                    continue xor;
                case 6:
                    local[7] = v;
                    key = "";
                    idx = 7;
                    continue xor;
                case 7:
                    local[8] = v;
                    strings = local;
                    tag = StateListDrawableConverter.class.getSimpleName();
                    cache = new CacheFactory(DrawableEncoder.FORMAT);
                    break xor;
                default:
                    local[0] = v;
                    key = "";
                    idx = 0;
                    continue xor;
            }
        }
    }

    public StateListDrawableConverter(ConfigContext ctx) {
        encoder = DrawableEncoder.create(ctx);
    }

    /**
     * Assigned once in the static initializer as a CacheFactory over DrawableEncoder.FORMAT.
     */
    public static ModelType<JSONArray> cache;

    @Override
    public JSONObject toModel(StateDrawableData value) {
        // The outer catch sends every throwable, including the ApplyException below and any
        // JSONException, through sneakyThrow unchanged, since this override declares no checked
        // exceptions.
        try {
            int flag = TextUtils2.depth;
            JSONArray stateList = new JSONArray();
            try {
                int count = value.getStateCount();
                int index = 0;

                while (index < count) {
                    int[] stateSet = value.getStateSet(index);
                    Drawable drawable = value.getDrawable(index);

                    JSONArray stateArray = new JSONArray();
                    int stateCount = stateSet.length;

                    int j = 0;

                    while (j < stateCount) {
                        stateArray.put(stateSet[j]);
                        ++j;
                        if (flag != 0)
                            break;
                    }
                    JSONObject item = new JSONObject();
                    item.put(strings[0], stateArray);
                    // The drawable is unwrapped by DrawableHelper before encoding, so the encoder
                    // sees the inner drawable.
                    item.put(strings[1], encoder.toModel(DrawableHelper.unwrap(drawable)));
                    stateList.put(item);
                    ++index;
                    if (flag != 0)
                        break;
                }
            } catch (WrappedRuntimeException e) {
                throw new ApplyException(strings[2]);
            }

            JSONObject result = new JSONObject();
            result.put(strings[3], stateList);
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public StateDrawableData toView(JSONObject object) throws JSONException {
        int flag = TextUtils2.depth;
        JSONArray jsonStates = object.getJSONArray(strings[8]);
        StateListDrawable states = new StateListDrawable();

        List<int[]> flaggedStates = new ArrayList<int[]>();
        int i = 0;

        while (i < jsonStates.length()) {
            JSONObject jsonState = jsonStates.getJSONObject(i);
            // JsonUtils.toJava must return a List here; each element is cast to Number and
            // truncated with intValue, so a non-numeric state id throws ClassCastException.
            List<?> stateIds = (List<?>) JsonUtils.toJava(
                    jsonState.getJSONArray(strings[4]));

            int[] stateSet = new int[stateIds.size()];

            for (int j = 0; j < stateIds.size(); ++j) {
                stateSet[j] = ((Number) stateIds.get(j)).intValue();
                if (flag != 0)
                    break;
            }

            // The flag is read only when the key in slot 6 is present, and its value comes from
            // slot 5; getBoolean throws JSONException if that key is missing or not a boolean. A
            // flagged entry skips drawable decoding, so it needs no drawable object.
            if (jsonState.has(strings[6]) && jsonState.getBoolean(strings[5])) {
                flaggedStates.add(stateSet);
                if (flag == 0) {
                    ++i;
                    continue;
                }
            }
            // The decoded value gives a Drawable through getDrawableFor(null), and addState keeps
            // entries in JSON order.
            Drawable drawable = encoder.toView(jsonState.getJSONObject(strings[7]))
                    .getDrawableFor(null);
            states.addState(stateSet, drawable);
            ++i;
            if (flag != 0)
                break;
        }

        // The result has a null first argument, the rebuilt StateListDrawable and the flagged
        // state sets, which are not added to the drawable.
        return new StateDrawableData(null,
                states, flaggedStates);
    }

    @Override
    public Class<JSONObject> getModelClass() {
        return JSONObject.class;
    }

    @Override
    public Class<StateDrawableData> getValueClass() {
        return StateDrawableData.class;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
