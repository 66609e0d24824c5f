package com.apptimize;

/**
 * What a {@link ValueResolver} is asked to resolve.
 */
public interface ValueKey {
}
