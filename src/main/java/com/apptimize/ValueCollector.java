/*
 * Walks event nodes and gathers into one set the keys that their conditions reference, resolved
 * against the given context. Only ConditionalEvent and PerformanceEvent nodes contribute, and a
 * ConditionalEvent adds both its primary and its secondary conditions. The set grows across
 * visits, holds no duplicates and is handed out directly by getCollected. A failure while
 * resolving a condition is logged and reported through a true result.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ValueCollector extends BaseNodeVisitor {

    private final EvalContext context;

    public ValueCollector(EvalContext context) {
        this.context = context;
    }

    /**
     * As a HashSet it keeps a key referenced by several conditions only once, and its iteration
     * order is not defined.
     */
    private final Set<String> collected = new HashSet<>();

    /** The URLs referenced by the conditions walked so far. */
    public Set<String> getCollected() {
        return collected;
    }

    // log messages, stored encoded
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode("")
    };

    @Override
    public boolean visitNode(Message2 node) {

        // Only conditional and performance events carry conditions to collect values from
        if (!(node instanceof ConditionalEvent) && !(node instanceof PerformanceEvent)) {
            // False is returned for every other node, and this visitor never walks children
            // itself, so descending is left to the caller.
            return false;
        }

        try {
            List<Condition> conditions;
            if (node instanceof ConditionalEvent) {
                conditions = ((ConditionalEvent) node).getConditions();
            } else {
                conditions = ((PerformanceEvent) node).getConditions();
            }
            // The condition lists are used without a null check, so each node must supply a list,
            // which may be empty.
            for (final Condition cond : conditions) {
                collected.addAll(cond.getReferencedKeys(context));
            }

            if (node instanceof ConditionalEvent) {
                for (final Condition cond : ((ConditionalEvent) node).getSecondaryConditions()) {
                    collected.addAll(cond.getReferencedKeys(context));
                }
            }

            // A successful collection also returns false, the same result as a skipped node.
            return false;
        } catch (final MalformedURLException e) {
            // Keys gathered before the failing condition stay in the set, the remaining conditions
            // of this node are skipped, and true marks that this node failed.
            ApptimizeLog.warningTaggedThrowable(Condition.logTag, strings[1], e);
            return true;
        } catch (final UnsupportedEncodingException e) {
            ApptimizeLog.warningTaggedThrowable(Condition.logTag, strings[2], e);
            return true;
        } catch (final ConfigException2 e) {
            ApptimizeLog.warningTaggedThrowable(Condition.logTag, strings[0], e);
            return true;
        }
    }

    // strings are XOR-encoded with a repeating five-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
