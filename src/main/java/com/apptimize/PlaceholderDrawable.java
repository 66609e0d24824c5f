/*
 * ConfigContext that never loads real images: every loadDrawable call records the URI and returns
 * one shared 1x1 placeholder drawable. Callers can then collect the requested URIs and read them
 * through getUris.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class PlaceholderDrawable implements ConfigContext {
  final TextUtils2 owner;
  private List<URI> requestedUris;
  private Bitmap placeholderBitmap;
  private BitmapDrawable placeholderDrawable;

  PlaceholderDrawable(TextUtils2 owner) {
    this.owner = owner;

    // The copy-on-write list lets loadDrawable append while another thread copies the list in
    // getUris; repeated URIs are kept as duplicates.
    this.requestedUris = new CopyOnWriteArrayList<URI>();

    this.placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    // getResources reads owner, so owner must be assigned before this line.
    this.placeholderDrawable = new BitmapDrawable(getResources(), this.placeholderBitmap);
  }

  public void clearUris() {
    this.requestedUris.clear();
  }

  public List<URI> getUris() {
    return new ArrayList<URI>(this.requestedUris);
  }

  @Override
  public void release(Drawable drawable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public URI getUri(Drawable drawable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Drawable loadDrawable(URI uri) {
    this.requestedUris.add(uri);

    return this.placeholderDrawable;
  }

  @Override
  public Resources getResources() {
    return owner.getResources();
  }
}
