package com.apptimize;

public interface EventDispatcher2
{
    void dispatch(final EventSource source, final TreeNode node, final EvalContext context, final EventSink sink);
}
