package com.apptimize;

/**
 * The storage of one {@link StorageMode}, as given by {@link DataStoreHelper#getInstance}.
 */
public interface Settings extends StoreProvider {
}
