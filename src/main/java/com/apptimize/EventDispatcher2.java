/*
 * Defines one dispatch call over a node, context, mode and callback.
 */
package com.apptimize;

public interface EventDispatcher2
{
    void dispatch(final SyncMode source, final TreeNode node, final EvalContext context, final LoadCallback sink);
}
