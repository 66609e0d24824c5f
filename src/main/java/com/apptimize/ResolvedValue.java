package com.apptimize;

/**
 * What a {@link ValueResolver} answers for a {@link ValueKey}.
 */
public interface ResolvedValue {
}
