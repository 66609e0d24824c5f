/*
 * Loads bitmaps for URIs on a background executor, storing downloaded bytes as files in one
 * directory under the app's files dir and putting decoded results into an in-memory ImageCache.
 * loadImage reads the file first for the two schemes isRemoteScheme accepts. Otherwise, or when no
 * file is found, it calls downloadBitmap, which consults the network gate and the CacheIndex
 * before fetching and writes what it fetched to disk. Each disk access relaxes the StrictMode
 * thread policy and restores the previous one afterwards.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class BitmapDiskCache {
  private static final String logTag = BitmapDiskCache.class.getSimpleName();
  private ImageCache memoryCache;
  Context context;
  private ExecutorService executor;
  private final NetworkGate connectivity;

  private final CacheIndex index;
  private static final String[] strings;

  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i]);
    }
  }

  // Reverses the XOR obfuscation of the string table
  private static String decode(String encoded) {
    // Each character is XORed with one of five keys picked by its index modulo 5, and the result
    // is interned.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 72;
          break;
        case 1:
          key = 32;
          break;
        case 2:
          key = 25;
          break;
        case 3:
          key = 113;
          break;
        default:
          key = 33;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public BitmapDiskCache(ImageCache memoryCache, Context context, ExecutorService executor, NetworkGate connectivity, CacheIndex index) {
    this.memoryCache = memoryCache;
    this.context = context;
    this.executor = executor;
    this.connectivity = connectivity;
    this.index = index;

    // Submitted here so that directory creation is queued before any task that scheduleLoad or
    // prefetch adds later.
    this.executor.submit(new CreateCacheDirTask(this));
  }

  public void scheduleLoad(final URI uri) {
    this.executor.submit(new UriRunnable(this, uri));
  }

  final void loadImage(URI uri) {
    Bitmap bitmap;

    if (isRemoteScheme(uri)) {
      bitmap = readFromDisk(uri);
      if (bitmap != null) {
        this.index.markLoaded(uri);
        this.memoryCache.put(uri, bitmap);
        return;
      }
    }

    bitmap = downloadBitmap(uri);

    this.index.markLoaded(uri);
    this.memoryCache.put(uri, bitmap);
  }

  private Bitmap downloadBitmap(URI uri) {
    if (this.connectivity.shouldSkipNetwork()) {

      ApptimizeLog.debug(this.logTag, strings[7] + uri);
      return null;
    }

    // A URI already in the index is read from its file instead of being fetched again, after touch
    // is called on its index entry.
    if (this.index.contains(uri)) {
      this.index.touch(uri);
      return readFromDisk(uri);
    }
    try {
      AppUtils.tagThreadStats();
      URLConnection connection = uri.toURL().openConnection();
      // Both timeouts are 15000 ms; a stall past either surfaces as SocketTimeoutException and is
      // logged below.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.connect();
      byte[] bytes;
      try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream())) {
        bytes = DataUtils.readAll(input);
      }
      // The raw bytes are stored before decoding, so the file holds what the server sent even if
      // it turns out not to decode.
      writeToDisk(uri, bytes);
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    } catch (MalformedURLException e) {
      ApptimizeLog.infoTaggedThrowable(this.logTag, strings[6], e);
    } catch (SocketTimeoutException e) {
      ApptimizeLog.infoTagged(this.logTag, strings[5] + uri);
    } catch (IOException e) {
      ApptimizeLog.warningTaggedThrowable(this.logTag, strings[8], e);
    }

    return null;
  }

  public Bitmap readFromDisk(URI uri) {
    File file = new File(getCacheDir(this.context), toFileName(uri));
    // allowThreadDiskWrites returns the previous policy, which the finally block restores on every
    // exit path, including the early null return.
    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
    Bitmap bitmap;
    try {
      if (!file.exists()) {
        return null;
      }
      BufferedInputStream input = null;
      try {
        input = new BufferedInputStream(new FileInputStream(file));
        // decodeStream yields null for data that is not a decodable image, and the caller sees
        // that the same way as a missing file.
        Bitmap decoded = BitmapFactory.decodeStream(input);
        input.close();
        bitmap = decoded;
      } catch (Exception e) {
        ApptimizeLog.infoTaggedThrowable(this.logTag, strings[0] + uri, e);
        try {
          if (input != null) {
            input.close();
          }
        } catch (Exception closeException) {
        }
        return null;
      }
    } finally {
      StrictMode.setThreadPolicy(policy);
    }
    return bitmap;
  }

  public void writeToDisk(URI uri, byte[] bytes) {
    File file = new File(getCacheDir(this.context), toFileName(uri));
    try {
      StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
      try {
        // FileOutputStream creates the file or truncates an existing one, so a second write for
        // the same URI replaces the earlier bytes.
        FileChannel channel = new FileOutputStream(file).getChannel();
        channel.write(ByteBuffer.wrap(bytes));
        channel.close();
      } finally {
        StrictMode.setThreadPolicy(policy);
      }
    } catch (Exception e) {
      ApptimizeLog.infoTaggedThrowable(this.logTag, strings[3] + uri, e);
    }
  }

  public boolean isRemoteScheme(URI uri) {
    String scheme = uri.getScheme();
    return (scheme.equals(strings[1])) || (scheme.equals(strings[2]));
  }

  public static File getCacheDir(Context context) {
    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
    try {
      return new File(context.getFilesDir().getPath(), strings[4]);
    } finally {
      StrictMode.setThreadPolicy(policy);
    }
  }

  final void createCacheDir() {
    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
    try {
      File dir = getCacheDir(this.context);
      dir.mkdir();
    } finally {
      StrictMode.setThreadPolicy(policy);
    }
  }

  private String toFileName(URI uri) {
    return uri.toString().replace('/', '_');
  }

  public void prefetch(Set<URI> uris) {
    this.executor.submit(new PrefetchTask(this, uris));
  }
}
