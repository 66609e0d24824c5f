/*
 * Supplies Resources and maps drawables to and from URIs, with release for drawables no longer
 * needed.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

public interface ConfigContext
{
    Resources getResources();
    
    URI getUri( Drawable drawable );
    
    Drawable loadDrawable( URI uri );
    
    void release( Drawable drawable );
}
