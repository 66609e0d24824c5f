/*
 * Passes the tree of fresh action events to a TreeConsumer, then signals completion through the
 * load callback.
 */
package com.apptimize;

public class EventForwarder implements EventDispatcher2
{
    TreeConsumer delegate;
    public static int guard;

    public EventForwarder(TreeConsumer delegate)
    {
        int guard = EventForwarder.guard;
        this.delegate = delegate;
        if (GuardCounter.count != 0)
        {
            guard++;
            EventForwarder.guard = guard;
        }
    }

    @Override
    public void dispatch(SyncMode type, TreeNode node, EvalContext context, LoadCallback done)
    {
        int guard = EventForwarder.guard;
        // Forwards the tree of action events to the sink.
        if (type == SyncMode.FRESH
                && node instanceof ActionEvent)
        {
            delegate.accept(((ActionEvent) node).getTree());
        }
        // Completion is signalled whether or not the node was forwarded, so other sync modes and
        // node types still finish.
        done.onSuccess();
        if (guard != 0)
        {
            GuardCounter.count++;
        }
    }
}
