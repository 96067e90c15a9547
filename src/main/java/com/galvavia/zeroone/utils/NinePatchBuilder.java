package com.galvavia.zeroone.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a stretchable drawable from a bitmap resource scaled to w x h. Only the segments given
 * as fractions of the width and height stretch; the rest keeps its shape.
 */
public class NinePatchBuilder {
    private static final int NO_COLOR = 0x00000001;

    private final Resources mResources;
    private final List<Float> mStretchX = new ArrayList<>();
    private final List<Float> mStretchY = new ArrayList<>();
    private Bitmap mBitmap;

    public NinePatchBuilder(Resources resources) {
        mResources = resources;
    }

    public NinePatchBuilder addStretchSegmentX(float start, float end) {
        mStretchX.add(start);
        mStretchX.add(end);
        return this;
    }

    public NinePatchBuilder addStretchSegmentY(float start, float end) {
        mStretchY.add(start);
        mStretchY.add(end);
        return this;
    }

    public NinePatchBuilder setDrawable(int resId, int width, int height) {
        Bitmap source = BitmapFactory.decodeResource(mResources, resId);
        mBitmap = Bitmap.createScaledBitmap(source, width, height, true);
        return this;
    }

    public Drawable build() {
        int[] xDivs = divs(mStretchX, mBitmap.getWidth());
        int[] yDivs = divs(mStretchY, mBitmap.getHeight());
        int colors = (xDivs.length + 1) * (yDivs.length + 1);

        // The serialized form of a nine-patch chunk: flags and counts, two skipped offsets, the
        // padding, a skipped offset, then the divisions and a colour hint for each region.
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.length + yDivs.length + colors))
                .order(ByteOrder.nativeOrder());
        chunk.put((byte) 1).put((byte) xDivs.length).put((byte) yDivs.length).put((byte) colors);
        chunk.putInt(0).putInt(0);
        chunk.putInt(0).putInt(0).putInt(0).putInt(0);
        chunk.putInt(0);
        for (int x : xDivs) chunk.putInt(x);
        for (int y : yDivs) chunk.putInt(y);
        for (int i = 0; i < colors; i++) chunk.putInt(NO_COLOR);

        return new NinePatchDrawable(mResources, mBitmap, chunk.array(), new Rect(), null);
    }

    private static int[] divs(List<Float> fractions, int size) {
        int[] divs = new int[fractions.size()];
        for (int i = 0; i < divs.length; i++) {
            divs[i] = Math.round(fractions.get(i) * size);
        }
        return divs;
    }
}
