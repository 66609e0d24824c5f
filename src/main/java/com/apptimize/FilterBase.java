package com.apptimize;

import java.util.Stack;

/**
 * Keeps a stack of derived states for nested events of one type: pushIfMatch maps and pushes,
 * popIfMatch pops, and current peeks. Calls must pair in nested order, and the default at the
 * bottom stays unless pops outnumber pushes.
 */
public abstract class FilterBase<V, S>
{
    private Stack<S> stack = new Stack<S>();
    private Class<V> type;
    public static int guard;

    protected abstract S map(V value);

    public FilterBase(Class<V> type, S defaultValue)
    {
        this.type = type;
        this.stack.push(defaultValue);
    }

    public void pushIfMatch(Message2 event)
    {
        if (type.isInstance(event))
        {
            // map runs before the push, so current() inside it still returns the enclosing state.
            stack.push(map(type.cast(event)));
        }
    }

    public S current()
    {
        return stack.peek();
    }

    public void popIfMatch(Message2 event)
    {
        if (type.isInstance(event))
        {
            stack.pop();
        }
    }
}
