/*
 * Queues sync requests, merges bursts of them on a background executor, evaluates an experiment
 * tree against the device and request context, and posts the outcome. enqueue adds a SyncRequest
 * and schedules a SyncTask only when no drain is active. drainQueue merges queued requests through
 * mergeRequest until the queue has stayed quiet, then hands the result to processRequest. UPDATE
 * requests go to handleSyncRequest and REAPPLY requests to handleCachedRequest; both gate on
 * runStrategies, build through buildResult and report through postResult. activeStore switches
 * between the local and remote stores and decides where loads and saves go, while lastResult keeps
 * the latest evaluated state.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LogContext {
    /**
     * processRequest compares the new state with this one by identity to decide whether a state is
     * passed to postResult.
     */
    private final AtomicReference<ExperimentState> lastResult = new AtomicReference<>();
    private final List<EventDispatcher2> providers;
    private final SdkContext settings;
    private final DeviceInfo2 deviceInfo;
    private final EventTracker2 eventTracker;

    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts as localStore. It switches to remoteStore in the constructor when the remote store
     * already holds a node or on a PREVIEW request, and back to localStore on a LOCAL request.
     */
    private final AtomicReference<LocalStore> activeStore = new AtomicReference<>();

    private final LocalStore localStore;
    private final LocalStore remoteStore;

    private final ConcurrentLinkedQueue<SyncRequest> pendingRequests = new ConcurrentLinkedQueue<>();
    /**
     * True from the moment enqueue schedules a SyncTask until drainQueue finds the queue empty, so
     * at most one drain is scheduled at a time.
     */
    private final AtomicBoolean draining = new AtomicBoolean(false);

    private final String appKey;
    private final String deviceId;
    private final TimeProvider timeProvider;

    public LogContext(final SdkContext settings, final LocalStore localStore, final LocalStore remoteStore, final List<EventDispatcher2> providers, final EventTracker2 eventTracker, final DeviceInfo2 deviceInfo, final String appKey, final String deviceId, final TimeProvider timeProvider) {
        this.localStore = localStore;
        this.remoteStore = remoteStore;
        this.activeStore.set(localStore);
        this.providers = providers;
        this.eventTracker = eventTracker;
        this.deviceInfo = deviceInfo;
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.settings = settings;
        this.timeProvider = timeProvider;

        // When the remote store already holds a saved node, the context starts on the remote store
        // and refreshes it.
        NodeHolder pending = remoteStore.load();
        if (pending != null) {
            ErrorUtils.setAndGet(activeStore, remoteStore).refresh();
        }
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public synchronized void enqueue(
            RequestType type,
            Integer serial,
            ExperimentTree tree,
            boolean bypassOverrides,
            String userId,
            String sessionId,
            boolean alwaysRun,
            ConfigSnapshot configSnapshot,
            Set<Long> enrolled,
            Set<Long> requested,
            boolean fullPopulate,
            EvalContext context,
            String trigger,
            Map<Integer, Integer> participantCounts) {
        SyncRequest request = new SyncRequest(this, type, serial, tree, bypassOverrides, userId, sessionId, alwaysRun, configSnapshot, enrolled, requested, fullPopulate, context, trigger, participantCounts);
        this.pendingRequests.add(request);

        // enqueue is synchronized on the same lock drainQueue holds when it sees an empty queue
        // and clears draining. A request added at that moment is therefore either polled by the
        // running drain or starts a new task.
        if (this.draining.compareAndSet(false, true)) {
            ExecutorHolder.executor.execute(new SyncTask(this));
        }
    }

    /**
     * This refreshes the remote store whichever store is currently active.
     */
    public void flush() {
        this.remoteStore.refresh();
    }

    // The state of the last evaluation, null before the first one.
    public ExperimentState getLastResult() {
        return this.lastResult.get();
    }

    /**
     * Runs on the executor thread. Each outer pass takes one queued request, absorbs any requests
     * arriving close behind it, and processes the merged request. The loop returns only when the
     * queue is found empty.
     */
    final void drainQueue() {
        while (true) {
            SyncRequest record;
            synchronized (this) {
                record = this.pendingRequests.poll();
                if (record == null) {
                    this.draining.set(false);
                    return;
                }
            }
            // Merging into a fresh empty request makes the first record supply the starting
            // values.
            SyncRequest request = new SyncRequest(this);
            request = this.mergeRequest(request, record);
            // Compared against differences of System.nanoTime() values, so this threshold is
            // 100000 ns, which is 0.1 ms.
            long sleepDuration = 100000L;

            // Keep merging queued requests until the queue stays empty past the threshold.
            while (true) {
                // The merged request waits while more requests are queued or the newest merged
                // record is younger than the threshold. In that case it absorbs everything queued,
                // sleeps off the remaining time, and checks again.
                if (this.pendingRequests.peek() != null || ErrorUtils.difference(record.timestamp, System.nanoTime()) < sleepDuration) {
                    while (this.pendingRequests.peek() != null) {
                        record = this.pendingRequests.poll();
                        request = this.mergeRequest(request, record);
                        if (BaseRecord.controlFlag != 0) {
                            break;
                        }
                    }

                    long remaining = sleepDuration - ErrorUtils.difference(record.timestamp, System.nanoTime());
                    if (remaining > 0L) {
                        // Splits the remaining nanoseconds for Thread.sleep; for example,
                        // remaining = 60000 gives millis 0 and nanos 60000.
                        long millis = remaining / 1000000L;
                        long nanos = remaining - millis * 1000000L;

                        try {
                            Thread.sleep(millis, (int) nanos);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    if (BaseRecord.controlFlag == 0) {
                        continue;
                    }
                }

                processRequest(request);
                break;
            }
        }
    }

    /**
     * Folds newRequest into accumulator and returns the combined request. STORE saves to the local
     * store and is dropped while the remote store is active. PREVIEW switches to the remote store
     * and refreshes and commits it. LOCAL switches back to the local store and takes its tree,
     * bypass flag and sets from the saved node. All three then continue as UPDATE.
     */
    private SyncRequest mergeRequest(SyncRequest accumulator, SyncRequest newRequest) {
        ApptimizeLog.debugNoTrace(LogContext.TAG, STRINGS[6] + newRequest.serial);
        RequestType type = newRequest.type;
        ExperimentTree tree = null;
        boolean bypassOverrides = newRequest.bypassOverrides;
        Set<Long> enrolled = newRequest.enrolled;
        Set<Long> requested = newRequest.requested;

        switch (newRequest.type) {
            case STORE:
                NodeHolder nodeHolder = new NodeHolder(deviceId, newRequest.userId, newRequest.sessionId, this.settings.getAppInfo().getName(), this.settings.getAppInfo().getVersion(), newRequest.tree, newRequest.enrolled, newRequest.requested, ErrorUtils.getLabel(), newRequest.bypassOverrides);
                this.localStore.save(nodeHolder);

                if (this.activeStore.get() != this.localStore) {
                    ApptimizeLog.debugNoTrace(LogContext.TAG, STRINGS[7]);
                    // The accumulator is returned unchanged, so this STORE request adds nothing to
                    // the merge.
                    return accumulator;
                }

                type = RequestType.UPDATE;
                tree = newRequest.tree;
                break;

            case PREVIEW:
                LocalStore currentStore = ErrorUtils.setAndGet(this.activeStore, this.remoteStore);
                ApptimizeLog.info(LogContext.TAG, STRINGS[5]);
                currentStore.refresh();
                currentStore.commit();
                type = RequestType.UPDATE;
                tree = newRequest.tree;
                break;

            case LOCAL:
                this.remoteStore.refresh();
                NodeHolder pending = ErrorUtils.setAndGet(this.activeStore, this.localStore).load();

                if (pending != null) {
                    // If nothing is saved locally, tree stays null and the set fields fall back to
                    // the request's own values.
                    tree = (ExperimentTree) pending.getTree();
                }

                type = RequestType.UPDATE;
                bypassOverrides = pending != null && pending.getBypassOverrides();
                enrolled = pending == null ? enrolled : pending.getEnrolled();
                requested = pending == null ? requested : pending.getRequested();
                break;

            case UPDATE:
            case REAPPLY:
            case NONE:
                // Once the accumulator is UPDATE it stays UPDATE, so a later REAPPLY or NONE does
                // not downgrade it; for example, UPDATE followed by REAPPLY yields UPDATE carrying
                // REAPPLY's tree.
                type = accumulator.type == RequestType.UPDATE ? RequestType.UPDATE : newRequest.type;
                tree = newRequest.tree;
                break;
        }

        ApptimizeLog.debugNoTrace(LogContext.TAG, STRINGS[4] + type);
        Integer serial = newRequest.serial;
        // An empty or null userId keeps the earlier one, alwaysRun stays true once any merged
        // request set it, and a null snapshot falls back to the earlier one. The remaining fields
        // take the newest request's values.
        String userId = newRequest.userId == null || newRequest.userId.isEmpty() ? accumulator.userId : newRequest.userId;
        String sessionId = newRequest.sessionId;
        boolean alwaysRun = accumulator.alwaysRun || newRequest.alwaysRun;
        ConfigSnapshot cachedSnapshot = newRequest.configSnapshot != null ? newRequest.configSnapshot : accumulator.configSnapshot;
        boolean fullPopulate = newRequest.fullPopulate;
        EvalContext context = newRequest.context;
        String trigger = newRequest.trigger;
        Map<Integer, Integer> participantCounts = newRequest.participantCounts;
        return new SyncRequest(this, type, serial, tree, bypassOverrides, userId, sessionId, alwaysRun, cachedSnapshot, enrolled, requested, fullPopulate, context, trigger, participantCounts);
    }

    /**
     * Only UPDATE and REAPPLY produce a result; the other types are just logged. postResult is
     * called in every case, so the request's serial is always reported, with null data when
     * nothing was built.
     */
    private void processRequest(SyncRequest request) {
        ApptimizeLog.debugNoTrace(LogContext.TAG, STRINGS[8] + request.serial);
        ResultPair result = null;

        switch (request.type) {
            case UPDATE:
                result = handleSyncRequest(request);
                break;
            case STORE:
            case PREVIEW:
            case LOCAL:
                ApptimizeLog.info(LogContext.TAG, STRINGS[11] + request.type);
                break;
            case REAPPLY:
                result = handleCachedRequest(request);
                break;
            case NONE:
                break;
            default:
                break;
        }

        if (result != null) {
            ExperimentState previous = this.lastResult.getAndSet(result.state);
            // The state is passed only when it is a different object from the previous lastResult;
            // otherwise null is passed.
            postResult(request.serial.intValue(), result.snapshot, this.activeStore.get().hasOverrides(), result.state == previous ? null : result.state, request.participantCounts);
            ApptimizeLog.verboseTagged(LogContext.TAG, STRINGS[10] + this.lastResult.get().getLabels());
            ApptimizeLog.infoTagged(LogContext.TAG, STRINGS[9]);
        } else {
            postResult(request.serial.intValue(), null, this.activeStore.get().hasOverrides(), null, request.participantCounts);
        }
    }

    /**
     * Decides whether the request's node replaces the cached one, runs the strategies, and builds
     * the result from either the new tree or the cached tree.
     */
    private ResultPair handleSyncRequest(SyncRequest request) {
        if (request.tree == null) {
            ApptimizeLog.debug(LogContext.TAG, STRINGS[2]);
            return null;
        }

        LocalStore store = this.activeStore.get();
        ExperimentTree tree = request.tree;
        NodeHolder nodeHolder = new NodeHolder(this.deviceId, request.userId, request.sessionId, this.settings.getAppInfo().getName(), this.settings.getAppInfo().getVersion(), tree, request.enrolled, request.requested, ErrorUtils.getLabel(), request.bypassOverrides);
        int treeVersion = tree.getType();
        NodeHolder cached = store.load();

        // The new node is saved when alwaysRun is set, nothing usable is cached, the new tree type
        // is higher, or the type is equal but the session or user differs. For example, with a
        // cached type of 5 and a new type of 5 for the same session and user, the cached tree is
        // kept; with a new type of 6 the new node is saved.
        if (request.alwaysRun ||
                cached == null ||
                cached.getTree() == null ||
                (treeVersion >= cached.getTree().getType() &&
                        (treeVersion != cached.getTree().getType() ||
                                !ErrorUtils.equalsNullSafe(nodeHolder.getSessionId(), cached.getSessionId()) ||
                                !ErrorUtils.equalsNullSafe(nodeHolder.getUserId(), cached.getUserId()))
                )
                ) {
            ApptimizeLog.debugNoTrace(LogContext.TAG, STRINGS[1]);
            store.save(nodeHolder);
        } else {
            ApptimizeLog.debugNoTrace(LogContext.TAG, STRINGS[3]);
            tree = (ExperimentTree) cached.getTree();

            if (BaseRecord.controlFlag != 0) {
                ApptimizeLog.debugNoTrace(LogContext.TAG, STRINGS[1]);
                store.save(nodeHolder);
            }
        }

        // The strategies see the request's tree even when the cached tree was chosen above.
        boolean passed = runStrategies(SyncMode.FRESH, request.tree, request.context);

        if (!passed) {
            ApptimizeLog.debug(LogContext.TAG, STRINGS[0]);
            return null;
        }

        return buildResult(tree, request.configSnapshot, nodeHolder, request.requested, request.fullPopulate, request.context.withVersion(treeVersion), request.trigger);
    }

    /**
     * Rebuilds a result from the node saved in the active store without a new tree. It returns
     * null when nothing is stored, the stored tree is not an ExperimentTree, or the strategies
     * fail.
     */
    private ResultPair handleCachedRequest(SyncRequest request) {
        LocalStore store = this.activeStore.get();
        NodeHolder nodeHolder = store.load();

        if (nodeHolder == null) {
            ApptimizeLog.debugTagged(LogContext.TAG, STRINGS[12]);
            return null;
        }

        TreeNode rawTree = nodeHolder.getTree();

        if (!(rawTree instanceof ExperimentTree)) {
            ApptimizeLog.debugTagged(LogContext.TAG, STRINGS[13]);
            return null;
        }

        if (runStrategies(SyncMode.CACHED, rawTree, request.context)) {
            ApptimizeLog.debug(LogContext.TAG, STRINGS[14]);
            NodeHolder current = store.load();

            // The store is reloaded after the strategies ran; if it now holds a tree of higher
            // type, no result is built from the older one.
            if (current != null && current.getTree() != null && current.getTree().getType() <= rawTree.getType()) {
                return buildResult((ExperimentTree) rawTree, request.configSnapshot, nodeHolder, request.requested, request.fullPopulate, request.context, request.trigger);
            }

            return null;
        }

        ApptimizeLog.debug(LogContext.TAG, STRINGS[15]);
        return null;
    }

    /**
     * Evaluates the tree against the request context extended with the tree's type, the device
     * values collected for the tree's properties and the current time. It fills fresh maps through
     * visitor passes and returns the new snapshot and state together.
     */
    private ResultPair buildResult(ExperimentTree tree, ConfigSnapshot configSnapshot, NodeHolder nodeHolder, Set<Long> requested, boolean skipAllowlist, EvalContext context, String trigger) {
        List variants = new ArrayList<>(configSnapshot.getVariants());
        Map<Long, SavedState> existing = configSnapshot.getExperiments();

        EvalContext treeContext = context.withVersion(tree.getType());
        this.deviceInfo.collect(tree.getDeviceProperties(), treeContext);
        EvalContext combined = treeContext.withDeviceValues(this.deviceInfo.getValues()).withTime(this.timeProvider.now());

        Map<String, VariantState> variantStates = new HashMap<>();
        Map<String, VariantState> rules = new HashMap<>();
        Map<String, Long> ruleKeys = new HashMap<>();
        Map<Long, SavedState> experiments = new HashMap<>();
        Set<Long> enrolled = new HashSet<>();
        List<ExperimentEntry> events = new ArrayList<>();
        ParameterBuilder params = ParameterBuilder.create();

        boolean treeNotMatching = !allMatch(tree.getConditions(), combined);
        // Rules are collected only when no specific experiments were requested or the caller asked
        // to skip that restriction.
        if (requested.isEmpty() || skipAllowlist) {
            populateRules(tree, rules, ruleKeys, events, combined, this.settings);
        }
        Set<String> satisfiedConditions = collectKeys(tree, requested, combined);
        populateMaps(tree, existing, experiments, variantStates, enrolled, ruleKeys, events, params, requested, combined, this.appKey, trigger, this.settings);

        for (ExperimentFilter filter : tree.getFilters()) {
            // && binds tighter than ||, so a filter whose any-conditions match adds its entry even
            // when the tree's own conditions fail.
            if (anyMatches(filter.getAnyConditions(), combined) || allMatch(filter.getAllConditions(), combined) && !treeNotMatching) {
                events.add(filter.getEntry());
            }

            if (BaseRecord.controlFlag != 0) {
                break;
            }
        }

        // Experiments from the previous snapshot that this pass did not produce are carried over
        // into the variants list.
        for (Map.Entry<Long, SavedState> entry : existing.entrySet()) {
            if (!experiments.containsKey(entry.getKey())) {
                variants.add(entry.getValue());
            }

            if (BaseRecord.controlFlag != 0) {
                break;
            }
        }

        this.eventTracker.track(params.build());
        ConfigSnapshot snapshot = new ConfigSnapshot(experiments, variants, -1L);
        ExperimentState state = new ExperimentState(nodeHolder, variantStates, rules, ruleKeys, enrolled, requested, satisfiedConditions, events, trigger, this.activeStore.get().hasOverrides());
        return new ResultPair(this, snapshot, state);
    }

    /**
     * Dispatches to every provider with a callback sharing one latch and one flag, then blocks
     * until the latch reaches zero. The flag starts true and is returned as the overall answer.
     * With no providers the latch starts at zero and the method returns true at once; interrupts
     * are swallowed and the wait resumes.
     */
    private boolean runStrategies(SyncMode mode, TreeNode tree, EvalContext context) {
        CountDownLatch latch = new CountDownLatch(this.providers.size());
        AtomicBoolean allMatched = new AtomicBoolean(true);

        for (EventDispatcher2 provider : this.providers) {
            provider.dispatch(mode, tree, context, new StrategyCallback(this, latch, allMatched));

            if (BaseRecord.controlFlag != 0) {
                break;
            }
        }

        while (latch.getCount() > 0L) {
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }

            if (BaseRecord.controlFlag != 0) {
                break;
            }
        }

        return allMatched.get();
    }

    /**
     * A null result from matches counts as no match; an empty list gives false.
     */
    private static boolean anyMatches(List<Condition> conditions, EvalContext context) {
        for (Condition condition : conditions) {
            Boolean result = condition.matches(context);

            if (result != null && result) {
                return true;
            }

            if (BaseRecord.controlFlag != 0) {
                break;
            }
        }

        return false;
    }

    /**
     * A null or empty list counts as matching, and a null result from matches counts as a failure.
     */
    private static boolean allMatch(List<Condition> conditions, EvalContext context) {
        if (conditions == null) {
            return true;
        }

        for (Condition condition : conditions) {
            Boolean result = condition.matches(context);

            if (result == null || !result) {
                return false;
            }

            if (BaseRecord.controlFlag != 0) {
                break;
            }
        }

        return true;
    }

    /**
     * Walks the tree behind the requested-set and enrollment filters and returns the keys the
     * collector saw.
     */
    private static Set<String> collectKeys(ExperimentTree tree, Set<Long> requested, EvalContext context) {
        KeyCollector collector = new KeyCollector();
        SetMembershipFilter setFilter = new SetMembershipFilter(requested);
        KeyCollector.setPolicy(collector, setFilter);
        EnrollmentFilter enrollmentFilter = new EnrollmentFilter(context);
        KeyCollector.setSampler(collector, enrollmentFilter);
        BaseFilter root = new AcceptAllFilter(collector);
        root.addFilter(setFilter);
        root.addFilter(enrollmentFilter);
        tree.accept(root);
        return KeyCollector.getSeenKeys(collector);
    }

    /**
     * Builds one visitor chain rooted at AppKeyFilter, whose visits reach the experiment builder
     * and then the state tracker and parameter collector. The filters are cross-linked before the
     * single tree walk. buildResult passes its variantStates map in the position named rules here.
     */
    private static void populateMaps(ExperimentTree tree, Map<Long, SavedState> previous, Map<Long, SavedState> experiments, Map<String, VariantState> rules, Set<Long> enrolled, Map<String, Long> ruleKeys, List<ExperimentEntry> events, ParameterBuilder params, Set<Long> requested, EvalContext context, String appKey, String trigger, SdkContext settings) {
        StateTracker tracker = new StateTracker(previous, experiments, enrolled, rules, ruleKeys, events, settings);
        ExperimentBuilder experimentBuilder = new ExperimentBuilder();
        ParameterCollector paramBuilderFilter = new ParameterCollector(params);
        CompositeVisitor compositeBuilder = new CompositeVisitor(tracker, paramBuilderFilter);
        CompositeVisitor root = new CompositeVisitor(experimentBuilder, compositeBuilder);
        EnrollmentFilter enrollmentFilter = new EnrollmentFilter(context);
        ExperimentVariantFilter variantFilter = new ExperimentVariantFilter();
        EnrollmentStateFilter enrollmentStateFilter = new EnrollmentStateFilter();
        SetMembershipFilter setFilter = new SetMembershipFilter(requested);
        ExperimentIdentityFilter identityFilter = new ExperimentIdentityFilter();
        AppKeyFilter appKeyFilter = new AppKeyFilter(appKey, trigger, root);
        appKeyFilter.addFilter(enrollmentFilter);
        appKeyFilter.addFilter(setFilter);
        appKeyFilter.addFilter(variantFilter);
        appKeyFilter.addFilter(enrollmentStateFilter);
        appKeyFilter.addFilter(identityFilter);
        EnrollmentStateFilter.setVariantFilter(enrollmentStateFilter, variantFilter);
        EnrollmentStateFilter.setEnrollmentFilter(enrollmentStateFilter, enrollmentFilter);
        EnrollmentStateFilter.setSetFilter(enrollmentStateFilter, setFilter);
        ExperimentVariantFilter.setBucketer(variantFilter, appKeyFilter);
        ExperimentBuilder.setEnrollmentFilter(experimentBuilder, enrollmentFilter);
        ExperimentBuilder.setSetFilter(experimentBuilder, setFilter);
        ExperimentBuilder.setStateFilter(experimentBuilder, enrollmentStateFilter);
        ParameterCollector.setStateFilter(paramBuilderFilter, enrollmentStateFilter);
        StateTracker.setCurrentSource(tracker, identityFilter);
        StateTracker.setEnabledFlag(tracker, enrollmentStateFilter);
        tree.accept(appKeyFilter);
    }

    /**
     * Collects rules in one walk filtered by enrollment and action identity.
     */
    private static void populateRules(ExperimentTree tree, Map<String, VariantState> rules, Map<String, Long> ruleKeys, List<ExperimentEntry> events, EvalContext context, SdkContext settings) {
        RuleCollector ruleFilter = new RuleCollector(rules, ruleKeys, events, settings);
        ActionIdentityFilter identityFilter = new ActionIdentityFilter();
        RuleCollector.setIdentityFilter(ruleFilter, identityFilter);
        EnrollmentFilter enrollmentFilter = new EnrollmentFilter(context);
        RuleCollector.setEnrollmentFilter(ruleFilter, enrollmentFilter);
        tree.accept(new AllowAllFilter(ruleFilter).addFilter(enrollmentFilter).addFilter(identityFilter));
    }

    /**
     * Hands the outcome to TaskRunner under this class's tag. A null result means no new state is
     * reported.
     */
    private void postResult(final int serial, final ConfigSnapshot configSnapshot, final boolean hasOverrides, final ExperimentState result, final Map<Integer, Integer> participantCounts) {
        ApptimizeLog.debugNoTrace(LogContext.TAG, STRINGS[16] + serial);
        TaskRunner.post(LogContext.TAG, new ResultDispatch(this, serial, configSnapshot, result, participantCounts));
    }

    /**
     * Log message table, indexed by the calls above.
     */
    private static final String[] STRINGS;
    static final String TAG;
    // Log tag of the variant bookkeeping (StateTracker).
    static final String VARIANTS;

    static {
        STRINGS = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode("")
        };
        TAG = LogContext.class.getSimpleName();
        VARIANTS = TAG;
    }

    // Undoes the rotating XOR applied to the string table.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
