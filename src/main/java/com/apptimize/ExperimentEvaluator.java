/*
 * Walks a tree of event nodes and keeps, for each test name, the latest config entity whose
 * conditions all match the context, so values can later be looked up by key and type. visitNode
 * descends into ActionEvent and ClickEvent children through applyEach, which wraps this evaluator
 * in an EvaluatorVisitor. A ClickEvent pushes a bucket number that NetworkEvents below it use to
 * pick versioned items. The stack and the map are state shared across the whole walk, so
 * lookupValue only sees tests recorded by earlier visits.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

class ExperimentEvaluator extends BaseNodeVisitor {

    private final EvalContext context;
    private final String scopeName;
    private final String keyName;

    /**
     * Holds the bucket of each enclosing ClickEvent, with the innermost on top; push and pop are
     * paired around the child walk, so the stack is empty again once the outermost ClickEvent
     * returns.
     */
    private Stack<Integer> versionStack = new Stack<>();

    /**
     * Latest version of each test
     */
    private Map<String, ConfigEntity> latestTests = new HashMap<>();

    // lookup format and log message, stored encoded
    private static final String[] strings = {
            decode(""),
            decode("")
    };

    public ExperimentEvaluator(EvalContext context, String scopeName, String keyName) {
        this.context = context;
        this.scopeName = scopeName;
        this.keyName = keyName;
    }

    @Override
    public boolean visitNode(Message2 node) {
        if (node instanceof ActionEvent) {
            applyEach(node.getChildren());
            return true;
        }

        if (node instanceof ClickEvent) {
            ClickEvent clickEvent = (ClickEvent) node;

            // Nested ClickEvents shadow outer buckets: a NetworkEvent reads the innermost value,
            // and the pop restores the outer one for later siblings.
            versionStack.push(clickEvent.getBucket(scopeName, keyName));
            applyEach(clickEvent.getChildren());
            versionStack.pop();
            return true;
        }

        if (node instanceof NetworkEvent) {
            // A NetworkEvent outside any ClickEvent has no bucket to match, so it is skipped and
            // neither its versioned nor its shared items are walked.
            if (versionStack.empty()) {
                return false;
            }

            Integer version = versionStack.peek();

            collectForVersion((NetworkEvent) node, version);

            return true;
        }

        // Config entities are only recorded, never descended into, and the method still returns
        // false for them.
        if (node instanceof ConfigEntity) {
            recordTest((ConfigEntity) node);
        }

        return false;
    }

    /**
     * Returns null when nothing was recorded or no keyed item matches; the cast to T is unchecked,
     * so a caller asking for the wrong type fails only where the value is used.
     */
    public <T> T lookupValue(final String key, final String type) {
        if (latestTests.size() == 0) {
            return null;
        }

        final String searchKey = String.format(strings[0], type, key);

        KeyedItem config = null;
        // The labelled break stops both loops at the first match; HashMap iteration order is not
        // defined, so when two tests hold the same key, which one wins is not fixed.
        search:
        for (final ConfigEntity test : latestTests.values()) {
            for (final CrashEvent item : test.getItems()) {
                if (!(item instanceof KeyedItem)) {
                    continue;
                }
                KeyedItem keyedItem = (KeyedItem) item;
                if (keyedItem.getKey().equals(searchKey)) {
                    config = keyedItem;
                    break search;
                }
            }
        }

        if (config == null) {
            return null;
        }

        return (T) config.getValue();
    }

    /**
     * Collect all items for given version key
     */
    private void collectForVersion(NetworkEvent networkEvent, Integer versionKey) {
        List<StoredRecord> records = networkEvent.getSchedule().getRecords();
        List<Message2> newItems = new ArrayList<>();
        for (StoredRecord storedRecord : records) {
            // A record covers start up to end, with end excluded: for start 3 and end 7, buckets 3
            // through 6 match and bucket 7 does not.
            if (storedRecord.getStart() > versionKey) {
                // versionKey is before this record's range
                continue;
            }

            if (storedRecord.getEnd() <= versionKey) {
                // versionKey is at or after the end of this record's range
                continue;
            }

            // Found the correct record for versionKey
            newItems.addAll(networkEvent.getVersionedItems());
            // Only the first matching record counts, so overlapping ranges cannot add the
            // versioned items twice.
            break;
        }

        // Shared items are added whether or not any record matched the bucket.
        newItems.addAll(networkEvent.getSharedItems());

        if (newItems.isEmpty()) {
            return;
        }

        applyEach(newItems);
    }

    /**
     * Stores the test if it has items and all of its conditions match
     */
    private void recordTest(ConfigEntity test) {
        // A test without items is dropped before any of its conditions are evaluated.
        if (AppUtils.isNullOrEmpty(test.getItems())) {
            return;
        }

        boolean passedForceVariationsCondition = true;
        List<Condition> conditions = test.getConditions();

        if (!AppUtils.isNullOrEmpty(conditions)) {
            // Every condition has to match
            for (final Condition cond : conditions) {
                final Boolean result = cond.matches(context);

                // A null result counts as a failure just like false, and the loop stops at the
                // first failure.
                if (result == null || !result) {
                    passedForceVariationsCondition = false;
                    break;
                }
            }
        }

        if (!passedForceVariationsCondition) {
            return;
        }

        boolean shouldRecord = true;

        // For a name already stored, the newer test replaces the stored one unless the newer has
        // no conditions and the stored one has some; when both have conditions the conflict is
        // logged and the newer is still stored.
        if (latestTests.containsKey(test.getName())) {
            final ConfigEntity latestVersion = latestTests.get(test.getName());
            if (!AppUtils.isNullOrEmpty(latestVersion.getConditions()) && !AppUtils.isNullOrEmpty(conditions)) {
                // Both versions have conditions: the conflict is logged and the newer version is stored
                ApptimizeLog.logTagged(LogContext.VARIANTS, String.format(strings[1], latestVersion.getId(), test.getId()));
            } else if (AppUtils.isNullOrEmpty(conditions) && !AppUtils.isNullOrEmpty(latestVersion.getConditions())) {
                // A stored version with conditions is not replaced by one without
                shouldRecord = false;
            }
        }

        if (shouldRecord) {
            latestTests.put(test.getName(), test);
        }
    }

    private void applyEach(List<Message2> items) {

        // A new EvaluatorVisitor is built for each call around this same evaluator, so nested
        // walks share this object's stack and map.
        EvaluatorVisitor filter = new EvaluatorVisitor(this);

        for (Message2 item : items) {
            item.accept(filter);
        }
    }

    // strings are XOR-encoded with a repeating five-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
