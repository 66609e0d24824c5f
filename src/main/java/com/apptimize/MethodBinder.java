/*
 * Builder that collects named reflective methods for a Lifecycle target, then creates an
 * EventTracker registered with a Session under the class name.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodBinder
{
    private Lifecycle target;
    private String className;
    private Map<String, Method> methods;

    public MethodBinder(Lifecycle target)
    {
        this.target = target;
        // Defaults to the target's runtime class name. setClassName replaces it, and build
        // registers under whichever is current.
        this.className = target.getClass().getName();
        this.methods = new HashMap<>();
    }

    public MethodBinder setClassName(String className)
    {
        this.className = className;
        return this;
    }

    public MethodBinder addMethod(String name, Method method)
    {
        // Made accessible up front so non-public methods can be invoked later. A repeated name
        // replaces the earlier method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    public EventTracker build(Session session)
    {
        EventTracker tracker = new EventTracker(target, session, className, methods);
        session.register(className, tracker);
        return tracker;
    }
}
