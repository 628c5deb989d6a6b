/*
 * Replaces Robolectric's BitmapFactory shadow so that each decodeResource call records its
 * resource id and then hands the decode to the parent shadow. The list of ids is static and shared
 * by every test, and reset clears it together with the parent's state.
 */
package com.lorverix.kadeai.chat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Robolectric's BitmapFactory that also remembers which drawables were decoded (the face sheets). */
@Implements(BitmapFactory.class)
public class Sheets extends ShadowBitmapFactory {
    /**
     * A copy-on-write list, so decodes off the test thread can append while the test reads. An id
     * appears once per decode, so it repeats if decoded twice.
     */
    static final List<Integer> decoded = new CopyOnWriteArrayList<>();

    @Implementation
    protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
        decoded.add(id);
        return ShadowBitmapFactory.decodeResource(res, id, options);
    }

    @Resetter
    public static void reset() {
        decoded.clear();
        ShadowBitmapFactory.reset();
    }
}
