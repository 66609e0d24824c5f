package com.apptimize;

/**
 * Options of a synchronous request made with {@link ApiClient#fetchConnection}: none is read, so a response
 * that is not a success is not handed back to the caller.
 */
public class RequestOptions {
}
