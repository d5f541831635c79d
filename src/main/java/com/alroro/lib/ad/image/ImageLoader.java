package com.alroro.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.alroro.lib.ad.DrawableIds;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads native-ad images with Picasso.
 */
public class ImageLoader {
    /** Picasso holds a Target only weakly: each one is kept here from its submit to its callback. */
    private static final Set<Target> pendingTargets = new HashSet<>();

    /**
     * Loads a bitmap asynchronously using Picasso.
     * @param context Context used to obtain the application context.
     * @param url The URL of the image.
     * @param callback Callback with the loaded bitmap.
     */
    public static void loadBitmap(Context context, String url, BitmapCallback callback) {
        // The callback may be null; results are then dropped without error.
        // Picasso is given the application context, never the caller's, so a short-lived context
        // passed in is not handed to it.
        Picasso.with(context.getApplicationContext())
                .load(url)
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        pendingTargets.remove(this);
                        if (callback != null) {
                            callback.onBitmapLoaded(bitmap);
                        }
                    }

                    // This override reports failure through onLoadFailed; the drawable argument is
                    // not passed on.
                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        pendingTargets.remove(this);
                        if (callback != null) {
                            callback.onLoadFailed();
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                        pendingTargets.add(this);
                    }
                });
    }

    /**
     * Loads an image into an ImageView using Picasso with a placeholder and error resource.
     * @param context Context used to obtain the application context.
     * @param url The URL of the image.
     * @param imageView The ImageView to load the image into.
     */
    public static void loadIconOrDefault(Context context, String url, ImageView imageView) {
        // Passes two different resources: the load icon first, the default native-ad image second.
        loadWithPlaceholder(context, url, imageView, DrawableIds.native_ad_load_icon, DrawableIds.img_native_ad_default);
    }

    /**
     * Loads an image into an ImageView using Picasso, using the same resource for both placeholder and error.
     * @param context Context used to obtain the application context.
     * @param url The URL of the image.
     * @param imageView The ImageView to load the image into.
     */
    public static void loadIcon(Context context, String url, ImageView imageView) {
        // The same resource id goes into both resource arguments.
        int resId = DrawableIds.native_ad_load_icon;
        loadWithPlaceholder(context, url, imageView, resId, resId);
    }

    /**
     * Loads an image into an ImageView using Picasso with custom placeholder and error resources.
     * @param context Context used to obtain the application context.
     * @param url The URL of the image.
     * @param imageView The ImageView to load the image into.
     * @param placeholderResId Resource id for the placeholder.
     * @param errorResId Resource id for the error image.
     */
    public static void loadWithPlaceholder(Context context, String url, ImageView imageView, int placeholderResId, int errorResId) {
        // A null context or a null or empty URL returns before any request, leaving the ImageView
        // unchanged.
        if (context == null || TextUtils.isEmpty(url)) return;
        RequestCreator picasso = Picasso.with(context.getApplicationContext()).load(url);
        picasso.placeholder(placeholderResId);
        picasso.error(errorResId);
        picasso.into(imageView);
    }
}
