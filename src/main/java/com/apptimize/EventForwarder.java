package com.apptimize;

public class EventForwarder implements EventDispatcher2
{
    EventSink delegate;
    public static int guard;

    public EventForwarder(EventSink delegate)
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
    public void dispatch(EventType type, TreeNode node, EvalContext context, Completion done)
    {
        int guard = EventForwarder.guard;
        // Forwards the tree of action events to the sink.
        if (type == EventType.ACTION
                && node instanceof ActionEvent)
        {
            final ActionEvent actionEvent = (ActionEvent) node;
            delegate.accept(actionEvent.getTree());
        }
        done.complete();
        if (guard != 0)
        {
            GuardCounter.count++;
        }
    }
}
