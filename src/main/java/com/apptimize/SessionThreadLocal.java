/*
 * Gives each thread its own ThreadSession, created on that thread's first get.
 */
package com.apptimize;

class SessionThreadLocal extends ThreadLocal<ThreadSession> {

  final AppInstance appInstance;

  SessionThreadLocal(AppInstance appInstance) {
    this.appInstance = appInstance;
  }

  @Override
  public ThreadSession initialValue() {
    return new ThreadSession();
  }
}
