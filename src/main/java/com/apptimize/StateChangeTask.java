package com.apptimize;

/**
 * Reacts to state changes of a {@link StateController} and schedules its retries.
 */
class StateChangeTask implements StateListener {

    final StateController controller;

    private static final String MESSAGE;

    StateChangeTask(StateController controller) {
        this.controller = controller;
    }

    @Override
    public void handleState() {
        synchronized (controller) {
            ApptimizeLog.debugNoTrace(StateController.TAG, MESSAGE + controller.state);
            if (controller.state == ControllerState.PENDING) {
                controller.state = ControllerState.ACTIVE;
                controller.activate();
                if (ControlFlags.branch == 0) {
                    return;
                }
            }
            if (controller.state == ControllerState.CLOSING) {
                controller.finish();
            }
        }
    }

    @Override
    public void scheduleRetry() {
        controller.retryScheduler.retryAfter(5L);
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
