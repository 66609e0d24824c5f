package com.apptimize;

public interface ValueResolver
{
    ResolvedValue resolve(final ValueKey key);

    /** Adds a callback told when the resolved values (config metadata) arrive. */
    void addCallback(ResolverCallback callback);

    interface ResolverCallback {
        void onCancel();

        void onFinish(java.util.Map<String, String> attrs);
    }
}
