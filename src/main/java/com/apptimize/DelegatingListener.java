/*
 * Turns each traced method entry into a change notification on the session entry for the entered
 * class, and forwards state changes to the one StateListener set last. Method exits, resets and
 * enable or disable events do nothing, and the priority is fixed at 0.
 */
package com.apptimize;

class DelegatingListener extends MethodTraceListener {
    private StateListener listener = null;
    private Session session;

    public DelegatingListener(Session session) {
        this.session = session;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void initialize() {
    }

    @Override
    public  void onMethodEnter(String classname, String methodname, long id, Object[] arguments) {
        session.getEntry(classname).getTarget().notifyChanged();
    }

    @Override
    public  void onMethodExit(String classname, String methodname,  long id, Object[] arguments) {
    }

    @Override
    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyStateChanged() {
        // Until setStateListener has been called, state changes are dropped without error.
        if (listener != null)
            listener.handleState();
    }

    @Override
    public void reset() {
        return;
    }

    @Override
    public void onEnabled() {
        return;
    }

    @Override
    public void onDisabled() {
        return;
    }
}
