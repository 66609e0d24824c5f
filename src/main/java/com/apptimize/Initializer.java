package com.apptimize;

/**
 * The library-wide set-up done once when the runtime context is made ({@link ClientFactory}): the shared
 * worker pool ({@link ExecutorProvider} into {@link ExecutorHolder#executor}) and the error breadcrumbs
 * ({@link ErrorReporter#currentTracker}). A second call keeps what the first one made.
 */
final class Initializer {

    private Initializer() {
    }

    /**
     * Synchronized so two racing first calls cannot both build a pool or a tracker.
     */
    static synchronized void setUp(Serializer serializer) {
        if (ExecutorHolder.executor == null) {
            ExecutorHolder.executor = new ExecutorProvider().compute();
        }
        if (ErrorReporter.currentTracker == null) {
            ErrorReporter.currentTracker = new ErrorReporter();
        }
    }
}
