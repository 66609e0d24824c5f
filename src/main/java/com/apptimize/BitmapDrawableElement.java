/*
 * A ComponentView leaf that holds one BitmapDrawable, returns it to any view that asks for a
 * drawable, and passes it to the config context's release when applied.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapDrawableElement extends ComponentView
{
    private static final String label = decode("");
    private BitmapDrawable bitmapDrawable;

    public BitmapDrawableElement(final ComponentView parent, final BitmapDrawable bitmapDrawable)
    {
        super(parent);
        this.bitmapDrawable = bitmapDrawable;
    }

    public BitmapDrawable getDrawable()
    {
        return bitmapDrawable;
    }

    @Override
    public void applyTo(final ConfigContext context)
    {
        context.release(bitmapDrawable);
    }

    @Override
    public Drawable getDrawableFor(final ComponentView view)
    {
        // The view argument is ignored, so every caller gets the same held drawable.
        return bitmapDrawable;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    // Strings are stored XOR-masked and unmasked when the class loads
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int mask;
            // The mask repeats every five characters, so index 7 uses the same mask as index 2
            // (65), and XORing with the same key again restores the original character.
            switch (index % 5) {
                case 0:
                    mask = 76;
                    break;
                case 1:
                    mask = 113;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 70;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        // Interning returns the canonical String instance for the decoded text.
        return new String(chars).intern();
    }
}
