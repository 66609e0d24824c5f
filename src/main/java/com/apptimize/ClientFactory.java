/*
 * Builds a fresh SdkContext in which the Session shares the same EventDispatcher, sets up
 * Initializer with the context's Serializer, then attaches the context to PreferenceStore before
 * returning it.
 */
package com.apptimize;

final class ClientFactory extends ConfigVersion<SdkContext> {
    ClientFactory() {}

    @Override
    public SdkContext compute() {
        EventDispatcher events = new EventDispatcher();
        SdkContext sdkContext = new SdkContext(events, new Serializer(), new Session(events));
        Initializer.setUp(sdkContext.getSerializer());

        PreferenceStore.attach(sdkContext);
        return sdkContext;
    }
}
