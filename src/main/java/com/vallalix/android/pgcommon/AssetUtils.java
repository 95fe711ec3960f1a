package com.vallalix.android.pgcommon;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Loads the app's assets.
 */
public class AssetUtils {
    private static final String LOG_TAG = "AssetUtils";

    /**
     * @return a Drawable from the asset at that path, or null (logged) when there is none
     */
    public static Drawable loadDrawableAsset(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            // createFromStream returns null for data it cannot decode, and that case is not
            // logged.
            return Drawable.createFromStream(in, path);
        } catch (IOException e) {
            PGLog.logx(LOG_TAG, "loadDrawableAsset: " + path, e);
            return null;
        } finally {
            // in is still null when open failed; closeQuietly ignores null.
            IOUtils.closeQuietly(in);
        }
    }
}
