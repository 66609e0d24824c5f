package com.apptimize;

/**
 * The kinds of request queued on {@link LogContext}:
 * STORE     a configuration tree fetched from the server: saved in the local store, and evaluated
 *           if the local store is the active one;
 * PREVIEW   switch to the remote (preview/pairing) store and evaluate the given tree;
 * LOCAL     leave the preview: switch back to the local store and evaluate its tree;
 * UPDATE    evaluate the given tree;
 * REAPPLY   evaluate again the tree held by the active store;
 * NONE      nothing to do (a merge that kept nothing).
 */
public enum RequestType {
    STORE,
    PREVIEW,
    LOCAL,
    UPDATE,
    REAPPLY,
    /**
     * A merge that kept nothing maps here, so a consumer must treat it as a no-op.
     */
    NONE
}
