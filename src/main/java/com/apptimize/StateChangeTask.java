package com.apptimize;

/**
 * Reacts to state changes of a {@link StateController} and schedules its retries.
 */
class StateChangeTask implements StateListener {

    final StateController outer;

    private static final String MESSAGE;

    StateChangeTask(StateController outer) {
        this.outer = outer;
    }

    @Override
    public void handleState() {
        synchronized (outer) {
            ApptimizeLog.debugNoTrace(StateController.TAG, MESSAGE + outer.state);
            if (outer.state == ControllerState.PENDING) {
                outer.state = ControllerState.ACTIVE;
                outer.activate();
                if (ControlFlags.branch == 0) {
                    return;
                }
            }
            if (outer.state == ControllerState.CLOSING) {
                outer.finish();
            }
        }
    }

    @Override
    public void scheduleRetry() {
        outer.retryScheduler.retryAfter(5L);
    }

    static {
        char key;
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        boolean checking = true;
        char[] buffer = chars;
        if (length == 1) {
            checking = false;
        }
        while (true) {
            if (!checking) {
                char[] work = buffer;
                int index = pos;
                while (true) {
                    char current = work[index];
                    switch (pos % 5) {
                        case 0: {
                            key = 'N';
                            break;
                        }
                        case 1: {
                            key = '.';
                            break;
                        }
                        case 2: {
                            key = '\u001d';
                            break;
                        }
                        case 3: {
                            key = '\u0007';
                            break;
                        }
                        default: {
                            key = '[';
                            break;
                        }
                    }
                    work[index] = (char) (current ^ key);
                    ++pos;
                    if (length != 0) break;
                    work = buffer;
                    index = length;
                }
                checking = true;
                continue;
            }
            if (length <= pos) break;
            checking = false;
        }
        String value = new String(buffer).intern();
        MESSAGE = value;
    }
}
