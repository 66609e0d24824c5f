/*
 * Starts a dedicated thread that runs an Android message loop and hands it back only after its
 * Looper exists. create starts the thread and blocks on a one-count latch. run prepares the
 * Looper, stores it, releases the latch and then loops until the Looper quits. The field is
 * written before countDown, so the waiting thread sees the stored Looper once await returns.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/** make a looper on a new thread that is ready to use */
public class LooperThread extends Thread {

  private static final String TAG = LooperThread.class.getSimpleName();

  private static final String[] STRINGS;

  static {
    String[] encoded = {"", "jqEfct>"};
    STRINGS = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      STRINGS[n] = decode(encoded[n]);
    }
  }

  /** Strings are stored XOR-encoded with a key that repeats every five characters. */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 5) {
        case 0:
          key = 6;
          break;
        case 1:
          key = 30;
          break;
        case 2:
          key = 42;
          break;
        case 3:
          key = 22;
          break;
        default:
          key = 6;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    return new String(chars).intern();
  }

  public static LooperThread create() {
    LooperThread thread = new LooperThread();
    thread.startAndWait();
    return thread;
  }

  private Looper looper;
  private final CountDownLatch ready = new CountDownLatch(1);

  private LooperThread() {
    super(STRINGS[0]);
  }

  /**
   * If the wait in startAndWait is interrupted, create can return before run has stored the
   * Looper, and this then gives null.
   */
  public Looper getLooper() {
    return looper;
  }

  private void startAndWait() {
    start();
    try {
      ready.await();
    } catch (InterruptedException e) {
      // an interrupted wait is ignored
    }
    ApptimizeLog.debug(TAG, STRINGS[1] + looper);
  }

  @Override
  public void run() {
    Looper.prepare();
    looper = Looper.myLooper();
    ready.countDown();
    Looper.loop();
  }
}
