/*
 * Holds a read-only snapshot of experiment configuration and enrollment: a root node tree, variant
 * maps, active and inactive IDs, labels, experiment entries, timestamps, a token and an enabled
 * flag. The snapshot is written to JSON through toJson or toJsonString and rebuilt through
 * fromJson or fromJsonString, which parse each section and pass the results to the constructor.
 * getRootNode, selectByIds and computeLabels query the root tree. diffAndNotify compares two
 * snapshots and reports unenrollments and then enrollments to an EnrollmentListener.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Immutable snapshot of the experiment state, convertible to and from JSON.
public class ExperimentState {
    /**
     * Variant states keyed by the string key they were stored under in JSON; written out by
     * serializeVariants and read back by parseVariants.
     */
    private final Map<String, VariantState> variants;
    private final List<ExperimentEntry> experiments;
    /**
     * Variants whose membership in a branch's variant list makes computeLabels report that
     * branch's label.
     */
    private final Map<String, VariantState> extraVariants;
    private final Map<String, Long> timestamps;
    /**
     * IDs looked up in the experiment tree by selectByIds; diffAndNotify also checks variant IDs
     * against this set.
     */
    private final Set<Long> activeIds;
    private final Set<Long> inactiveIds;
    private final Set<String> labels;
    private final String token;
    private final boolean enabled;
    /**
     * Wrapper around the tree that getRootNode unwraps; the constructor rejects a null holder.
     */
    private final NodeHolder root;

    /**
     * Every collection argument is copied into a new collection and wrapped unmodifiable, so the
     * caller's later changes never reach this snapshot. A null argument therefore fails at the
     * copy step, before the explicit null check below is reached.
     */
    public ExperimentState(
        NodeHolder root,
        Map<String, VariantState> variants,
        Map<String, VariantState> extraVariants,
        Map<String, Long> timestamps,
        Set<Long> activeIds,
        Set<Long> inactiveIds,
        Set<String> labels,
        List<ExperimentEntry> experiments,
        String token,
        boolean enabled
    ) {
        this.root = root;
        // Defensive copies, make our state immutable
        this.variants = Collections.unmodifiableMap(new HashMap<String, VariantState>(variants));
        this.extraVariants = Collections.unmodifiableMap(new HashMap<String, VariantState>(extraVariants));
        this.timestamps = Collections.unmodifiableMap(new HashMap<String, Long>(timestamps));
        this.activeIds = Collections.unmodifiableSet(new HashSet<Long>(activeIds));
        this.inactiveIds = Collections.unmodifiableSet(new HashSet<Long>(inactiveIds));
        this.labels = Collections.unmodifiableSet(new HashSet<String>(labels));
        this.experiments = Collections.unmodifiableList(new ArrayList<>(experiments));
        this.token = token;
        this.enabled = enabled;
        // Runs on the copied list, after the copies are made.
        Assertions.checkList(strings[0], this.experiments);
        // inactiveIds, experiments and token are not in this check; token may stay null.
        if (root == null || variants == null || extraVariants == null || timestamps == null || activeIds == null || labels == null) {
            throw new NullPointerException();
        }
    }

    public List<ExperimentEntry> getExperiments() {
        // Runs on every call, before the list is returned.
        Assertions.checkState(strings[21]);
        return experiments;
    }

    public NodeHolder getRoot() {
        return root;
    }

    public Map<String, VariantState> getVariants() {
        return variants;
    }

    public Map<String, VariantState> getExtraVariants() {
        return extraVariants;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public Map<String, Long> getTimestamps() {
        return timestamps;
    }

    public String getToken() {
        return token;
    }

    public Set<Long> getActiveIds() {
        return activeIds;
    }

    public Set<Long> getInactiveIds() {
        return inactiveIds;
    }

    // Returns the root node if it is an experiment tree, otherwise null.
    public ExperimentTree getRootNode() {
        // getRoot never returns null for an instance built by the constructor, so in practice only
        // a tree of another type gives null.
        NodeHolder rootHolder = getRoot();
        if (rootHolder == null) {
            return null;
        }
        // Any other TreeNode subtype gives null, so every caller must handle a null result.
        TreeNode rootNode = rootHolder.getTree();
        if (!(rootNode instanceof ExperimentTree)) {
            return null;
        }
        return (ExperimentTree) rootNode;
    }

    // Returns entries corresponding to the given IDs
    public List<ExperimentData> selectByIds(Set<Long> ids) {
        // A null ID set or a non-experiment root both give an empty list. IDs the tree cannot find
        // are skipped, so the result can be shorter than the input.
        List<ExperimentData> result = new ArrayList<>();
        if (ids == null) {
            return result;
        }
        ExperimentTree etree = getRootNode();
        if (etree == null) { // invalid root node
            return result;
        }
        for (long id : ids) {
            ExperimentData e = etree.findExperiment(id);
            if (e != null) {
                result.add(e);
            }
        }
        return result;
    }

    // Returns the labels of all branches that contain at least one of the extra variants.
    public Set<String> computeLabels() {
        Set<String> result = new HashSet<>();
        ExperimentTree etree = getRootNode();
        if (etree == null) {
            return result;
        }

        // contains relies on equals between the branch's VariantRef and the stored VariantState
        // values.
        Collection<VariantState> activeVariants = getExtraVariants().values();
        List<TreeBranch> variantOrHigher = etree.getBranches();
        for (TreeBranch b : variantOrHigher) {
            if (b.getVariants() == null) {
                continue;
            }
            for (VariantRef r : b.getVariants()) {
                // The break stops scanning after the first match, so a branch is checked against
                // at most one hit; the Set already removes duplicate labels across branches.
                if (activeVariants.contains(r)) {
                    // This label is used, add it only once
                    result.add(b.getLabel());
                    break;
                }
            }
        }

        return result;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns null both for a null state and for any JSONException during serialization, so
     * callers cannot tell the two apart.
     */
    public static synchronized String toJsonString(ExperimentState es) {
        if (es == null) {
            return null;
        }
        String jsonStr;
        try {
            JSONObject json = es.toJson();
            jsonStr = json.toString();
        } catch (JSONException ex) {
            jsonStr = null;
        }
        return jsonStr;
    }

    /**
     * Returns null on malformed JSON or a ConfigException2. Other runtime exceptions propagate to
     * the caller, such as the NullPointerException the constructor throws when the root is null,
     * or a ClassCastException from parseVariants.
     */
    public static synchronized ExperimentState fromJsonString(String jsonString, ParseContext pctx) {
        ExperimentState result;
        try {
            JSONObject jo = new JSONObject(jsonString);
            result = fromJson(jo, pctx);
        } catch (JSONException | ConfigException2 ex) {
            result = null;
        }
        return result;
    }

    /**
     * Each section is stored under a key taken from the static string table. The keys fromJson
     * reads come from different indexes of that table.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ExperimentState.strings[7], root.toJson());
        json.put(ExperimentState.strings[2], serializeVariants());
        json.put(ExperimentState.strings[6], serializeExtraVariants());
        json.put(ExperimentState.strings[9], serializeExperiments());
        json.put(ExperimentState.strings[10], serializeActiveIds());
        json.put(ExperimentState.strings[4], serializeInactiveIds());
        json.put(ExperimentState.strings[3], serializeLabels());
        json.put(ExperimentState.strings[8], token);
        json.put(ExperimentState.strings[5], enabled);
        json.put(ExperimentState.strings[1], serializeTimestamps());
        return json;
    }

    /**
     * The fields are never null after construction, so the null branch does not run for a
     * constructed instance. Key order in the output follows HashMap iteration, not insertion
     * order.
     */
    private synchronized JSONObject serializeVariants() throws JSONException {
        if (variants == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        for (Map.Entry<String, VariantState> var : variants.entrySet()) {
            result.put(var.getKey(), var.getValue().toJson());
        }
        return result;
    }

    private synchronized JSONObject serializeExtraVariants() throws JSONException {
        if (extraVariants == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        for (Map.Entry<String, VariantState> var : extraVariants.entrySet()) {
            result.put(var.getKey(), var.getValue().toJson());
        }
        return result;
    }

    /**
     * Keeps the list order of the entries, unlike the set- and map-based sections.
     */
    private synchronized JSONArray serializeExperiments() throws JSONException {
        if (experiments == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (ExperimentEntry e : experiments) {
            result.put(e.toJson());
        }
        return result;
    }

    /**
     * The ID sets and labels are HashSets, so array order in the JSON is not stable across runs.
     */
    private synchronized JSONArray serializeActiveIds() {
        if (activeIds == null) {
            return null;
        }
        final JSONArray result = new JSONArray();
        for (final Long id : activeIds) {
            result.put(id);
        }
        return result;
    }

    private synchronized JSONArray serializeInactiveIds() {
        if (inactiveIds == null) {
            return null;
        }
        final JSONArray result = new JSONArray();
        for (final Long id : inactiveIds) {
            result.put(id);
        }
        return result;
    }

    private synchronized JSONArray serializeLabels() {
        if (labels == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (final String label : labels) {
            result.put(label);
        }
        return result;
    }

    private synchronized JSONObject serializeTimestamps() throws JSONException {
        if (timestamps == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Long> e : timestamps.entrySet()) {
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    /**
     * A missing or wrongly typed section is read as null by the opt* calls and then parsed as an
     * empty collection. The token becomes null and enabled becomes false.
     */
    public static ExperimentState fromJson(JSONObject jo, ParseContext pctx) throws JSONException, ConfigException2 {
        if (jo == null) {
            return null;
        }
        JSONObject rootJO = jo.optJSONObject(strings[15]);
        JSONObject variantsJO = jo.optJSONObject(strings[17]);
        JSONObject extraVariantsJO = jo.optJSONObject(strings[20]);
        JSONArray experimentsJA = jo.optJSONArray(strings[14]);
        JSONArray activeIdsJA = jo.optJSONArray(strings[13]);
        JSONArray inactiveIdsJA = jo.optJSONArray(strings[12]);
        JSONArray labelsJA = jo.optJSONArray(strings[11]);
        String token = jo.optString(strings[16], null);
        boolean enabled = jo.optBoolean(strings[18], false);
        JSONObject timestampsJO = jo.optJSONObject(strings[19]);

        // The root is passed on even when rootJO is null; what happens then depends on
        // NodeHolder.fromJson.
        NodeHolder root = parseRoot(rootJO, pctx);
        Map<String, VariantState> variants = parseVariants(variantsJO, pctx);
        Map<String, VariantState> extraVariants = parseVariants(extraVariantsJO, pctx);
        List<ExperimentEntry> experiments = parseExperiments(experimentsJA, pctx);
        Set<Long> activeIds = parseIds(activeIdsJA);
        Set<Long> inactiveIds = parseIds(inactiveIdsJA);
        Set<String> labels = parseLabels(labelsJA);
        Map<String, Long> timestamps = parseTimestamps(timestampsJO);
        // The constructor copies these freshly built collections again before storing them.
        return new ExperimentState(root, variants, extraVariants, timestamps, activeIds, inactiveIds, labels, experiments, token, enabled);
    }

    private static NodeHolder parseRoot(JSONObject rootJO, ParseContext pctx) throws JSONException, ConfigException2 {
        return NodeHolder.fromJson(rootJO, pctx);
    }

    /**
     * Each value must be a JSON object, or getJSONObject throws JSONException. The parsed
     * reference must be a VariantState, or the cast throws ClassCastException, which
     * fromJsonString does not catch.
     */
    private static Map<String, VariantState> parseVariants(JSONObject variantsJO, ParseContext pctx) throws JSONException, ConfigException2 {
        Map<String, VariantState> result = new HashMap<>();
        if (variantsJO == null) {
            return result;
        }
        for (Iterator<String> iter = variantsJO.keys(); iter.hasNext(); ) {
            String uid = iter.next();
            JSONObject json = variantsJO.getJSONObject(uid);
            VariantState v = (VariantState) VariantRef.fromJson(json, pctx);
            result.put(uid, v);
        }
        return result;
    }

    private static List<ExperimentEntry> parseExperiments(JSONArray experimentsJA, ParseContext pctx) throws JSONException, ConfigException2 {
        List<ExperimentEntry> result = new ArrayList<>();
        if (experimentsJA == null) {
            return result;
        }
        for (int i = 0; i < experimentsJA.length(); ++i) {
            JSONObject json = experimentsJA.getJSONObject(i);
            // Unlike variants and the root, entries are parsed without the ParseContext.
            ExperimentEntry o = ExperimentEntry.fromJson(json);
            result.add(o);
        }
        return result;
    }

    /**
     * getLong throws JSONException for an element it cannot read as a number, which fails the
     * whole parse. Repeated IDs collapse into one.
     */
    private static Set<Long> parseIds(JSONArray ids) throws JSONException {
        Set<Long> activeIds = new HashSet<>();
        if (ids == null) {
            return activeIds;
        }
        for (int i = 0; i < ids.length(); ++i) {
            activeIds.add(ids.getLong(i));
        }
        return activeIds;
    }

    private static Set<String> parseLabels(JSONArray labelsJA) throws JSONException {
        Set<String> labels = new HashSet<>();
        if (labelsJA == null) {
            return labels;
        }
        for (int i = 0; i < labelsJA.length(); ++i) {
            labels.add(labelsJA.getString(i));
        }
        return labels;
    }

    /**
     * Never throws. A value that cannot be read as a number is stored as 0 by optLong rather than
     * being rejected.
     */
    private static Map<String, Long> parseTimestamps(JSONObject timestampsJO) {
        Map<String, Long> timestamps = new HashMap<>();
        if (timestampsJO == null) {
            return timestamps;
        }
        for (Iterator<String> iter = timestampsJO.keys(); iter.hasNext(); ) {
            String key = iter.next();
            // Saving all as Long value
            Long val = timestampsJO.optLong(key);
            timestamps.put(key, val);
        }
        return timestamps;
    }

    /**
     * Does nothing without a listener. A null previous state behaves like a snapshot with no
     * active IDs, so every current experiment gets onEnroll. A null current state behaves like an
     * empty one, so every previous experiment is unenrolled.
     */
    public static void diffAndNotify(ExperimentState lastExperimentState, ExperimentState currentExperimentState, EnrollmentListener enrollmentListener) {
        if (enrollmentListener == null) {
            return;
        }

        // Both snapshots are resolved into ExperimentData through their own trees: previous data
        // comes from the old tree and new data from the current one.
        Set<Long> previousActiveIds = new HashSet<>();
        if (lastExperimentState != null) {
            previousActiveIds.addAll(lastExperimentState.getActiveIds());
        }
        Set<Long> newActiveIds = new HashSet<>();
        Set<Long> newFinishedIds = new HashSet<>();
        Set<Long> newLiveExperiments = new HashSet<>();
        if (currentExperimentState != null) {
            newActiveIds.addAll(currentExperimentState.getActiveIds());
            ExperimentTree etree = currentExperimentState.getRootNode();
            if (etree != null) {
                List<ExperimentData> newLiveExperimentsList = etree.getExperiments();
                for (ExperimentData e : newLiveExperimentsList) {
                    newLiveExperiments.add(e.getExperimentId());
                }
            }
        }

        List<ExperimentData> previousExperiments =
                lastExperimentState != null ?
                        lastExperimentState.selectByIds(previousActiveIds) :
                        new ArrayList<ExperimentData>()
        ;
        Set<String> newLabels =
                currentExperimentState != null ?
                        currentExperimentState.computeLabels() :
                        new HashSet<String>()
        ;
        List<ExperimentData> newExperiments =
                currentExperimentState != null ?
                        currentExperimentState.selectByIds(newActiveIds) :
                        new ArrayList<ExperimentData>()
        ;

        //calculate which experiments & variants we unenroll from
        Set<Long> oldExperimentIds = new HashSet<Long>(previousActiveIds);
        // Nothing reads oldExperimentIds afterwards; the unenroll decisions below use the sets
        // built from the tree data.
        oldExperimentIds.removeAll(newActiveIds);
        Set<Long> activeExperimentIds = new HashSet<Long>();
        for (ExperimentData e : newExperiments) {
            activeExperimentIds.add(e.getExperimentId());
        }
        // Collects experiments that are unenrolled only because their variant changed, so the
        // enroll loop reports them again.
        Set<Long> unUserviceableExperiments = new HashSet<Long>();
        Set<Long> previousExperimentIds = new HashSet<Long>();
        // Reasons are checked in a fixed order and each previous experiment gets at most one
        // onUnenroll. Example: for an experiment still live and active whose old variant ID is
        // missing from newActiveIds, the first three tests fail and the reason is VARIANT_CHANGED.
        for (ExperimentData ed : previousExperiments) {
            previousExperimentIds.add(ed.getExperimentId());
            // A label produced by computeLabels on the current state outranks the other reasons,
            // even if the experiment is still running.
            if (newLabels.contains(ed.getLabel())) {
                enrollmentListener.onUnenroll(ed, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
            } else if (!newLiveExperiments.contains(ed.getExperimentId())) {
                enrollmentListener.onUnenroll(ed, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
            } else if (!activeExperimentIds.contains(ed.getExperimentId())) {
                enrollmentListener.onUnenroll(ed, Apptimize.UnenrollmentReason.OTHER);
            } else if (!newActiveIds.contains(ed.getVariantId())) {
                enrollmentListener.onUnenroll(ed, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                unUserviceableExperiments.add(ed.getExperimentId()); //keep track of not userviceable because we need these to be onEnroll called again
            }
        }

        //calculate which experiments/variants we enroll in
        Set<Long> lastUserviceableExperiments = new HashSet<Long>();
        // Holds the same IDs as previousExperimentIds; it is rebuilt here from
        // previousExperiments.
        for (ExperimentData ed : previousExperiments) {
            lastUserviceableExperiments.add(ed.getExperimentId());
        }

        // A current experiment is skipped only if it was already enrolled and kept its variant.
        // Example: if previous held A and B, B changed variant and C is new, then onEnroll fires
        // for B and C but not A.
        for (ExperimentData ed : newExperiments) {
            if (lastUserviceableExperiments.contains(ed.getExperimentId()) && !unUserviceableExperiments.contains(ed.getExperimentId()))
                continue;
            enrollmentListener.onEnroll(ed);
        }
    }

    /**
     * Set once in the static initializer, after the string table.
     */
    public static final String simpleName;
    /**
     * Filled once when the class loads; used for JSON keys and for the arguments to the Assertions
     * checks.
     */
    private static final String[] strings;
    // The string table is stored XOR-obfuscated and decoded once when the class loads.
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded into a new array, and strings is assigned only after the whole
        // loop finishes.
        String[] arrayOfString = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            arrayOfString[i] = decode(encoded[i]);
        }
        strings = arrayOfString;
        simpleName = ExperimentState.class.getSimpleName();
    }

    /**
     * Changes each character in turn with the key chosen by its position, so the result has the
     * same length as the input.
     */
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int key;
            // Keys repeat with a period of five positions, so characters 0 and 5 use the same key.
            switch (j % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[j] = (char) (chars[j] ^ key);
        }
        // Interning means equal decoded strings share a single instance.
        return new String(chars).intern();
    }
}
