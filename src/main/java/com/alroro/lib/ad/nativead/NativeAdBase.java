/*
 * Holds a native ad's text and image assets and downloads the icon and main image from their URLs
 * with ImageLoader. Each download stores its bitmap, sets its loaded flag and calls the matching
 * listener. For a NativeHomeAd, a success also writes the bitmap to the given file and calls
 * scheduleLoadedNotice once every asset with a URL is loaded, while a failure calls
 * notifyLoadFailed. Other subclasses get the loading-placeholder bitmap on failure. Subclasses set
 * iconUrl or imageUrl before calling the download methods.
 */
package com.alroro.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.alroro.lib.ad.DrawableIds;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.image.BitmapCallback;
import com.alroro.lib.ad.image.ImageLoader;

import java.io.FileOutputStream;

public abstract class NativeAdBase extends AdBase {
    public String headlineText;
    public String bodyText;
    public String ctaText;
    /**
     * Public asset fields are written by the download callbacks and read by subclasses when
     * binding views.
     */
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;
    public String iconUrl;
    public String imageUrl;
    /**
     * One listener per asset. Setting a new one replaces the old, and a listener set after a
     * download has finished is not called for it.
     */
    AdIconCallback iconListener;
    AdImageCallback imageListener;
    /**
     * Set from download callbacks; a NativeHomeAd calls scheduleLoadedNotice once every asset that
     * has a URL is loaded, from whichever download finishes last.
     */
    volatile boolean imageLoaded = false;
    volatile boolean iconLoaded = false;

    protected NativeAdBase(Context context) {
        super(context);
    }

    /**
     * Downloads the icon without saving it to a file.
     */
    void downloadIcon() {
        downloadIcon(null);
    }

    void downloadIcon(final String imageFilePath) {
        // Nothing is requested when iconUrl is null or empty; the flag and listener are then left
        // untouched.
        if(!TextUtils.isEmpty(this.iconUrl)) {
            ImageLoader.loadBitmap(context.getApplicationContext(), iconUrl, new BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    NativeAdBase.this.iconBitmap = bitmap;
                    iconLoaded = true;
                    if (iconListener != null)
                        iconListener.onIconLoaded(NativeAdBase.this, bitmap);

                    if(NativeAdBase.this instanceof NativeHomeAd) {
                        String fullPath = imageFilePath;
                        if (!TextUtils.isEmpty(fullPath)) {
                            try (FileOutputStream out = new FileOutputStream(fullPath)) {
                                // The format follows the path's ending: "png" gives PNG, "webp"
                                // gives WEBP and anything else JPEG, all at quality 100. Example:
                                // "/cache/icon.webp" is written as WEBP and "/cache/icon.jpg" as
                                // JPEG. Write errors are caught and discarded, so the notice check
                                // below still runs.
                                if(fullPath.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                } else if(fullPath.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                }
                                out.flush();
                            } catch (Exception ex) {}
                        }

                        // The notice waits for every asset that has a URL. If both URLs are set
                        // and the icon finishes first, imageLoaded is false and nothing is sent;
                        // the image callback later sees iconLoaded and sends it. With no image
                        // URL, the icon alone triggers it.
                        if(imageLoaded || TextUtils.isEmpty(imageUrl)) {
                            ((NativeHomeAd) NativeAdBase.this).scheduleLoadedNotice();
                        }
                    }
                }

                @Override
                public void onLoadFailed() {

                    // A home ad reports the failure. Other ads decode the placeholder resource as
                    // the icon and pass it to the listener as if it had loaded, while iconLoaded
                    // stays false.
                    iconLoaded = false;
                    if (NativeAdBase.this instanceof NativeHomeAd) {
                        notifyLoadFailed();
                    } else {
                        NativeAdBase.this.iconBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.native_ad_load_icon);
                        if (iconListener != null)
                            iconListener.onIconLoaded(NativeAdBase.this, NativeAdBase.this.iconBitmap);
                    }
                }
            });
        }
    }

    /**
     * Downloads the main image and, for a home ad, saves it to fullPath when that is not empty.
     */
    void downloadImage(final String fullPath) {
        if(!TextUtils.isEmpty(this.imageUrl)) {
            ImageLoader.loadBitmap(context.getApplicationContext(), imageUrl, new BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    NativeAdBase.this.imageBitmap = bitmap;
                    imageLoaded = true;
                    if (imageListener != null)
                        imageListener.onImageLoaded(NativeAdBase.this, bitmap);

                    if(NativeAdBase.this instanceof NativeHomeAd) {
                        // notifyReady runs before the file write.
                        NativeAdBase.this.notifyReady();

                        // Only store to file if we are a home ad
                        if (!TextUtils.isEmpty(fullPath)) {
                            try (FileOutputStream out = new FileOutputStream(fullPath)) {
                                if (fullPath.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                } else if (fullPath.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                }
                                out.flush();
                            } catch (Exception ex) {
                            }
                        }

                        // Mirrors the icon callback: the notice is sent here when the icon is
                        // already loaded or has no URL.
                        if (iconLoaded || TextUtils.isEmpty(iconUrl)) {
                            ((NativeHomeAd) NativeAdBase.this).scheduleLoadedNotice();
                        }
                    }
                }

                @Override
                public void onLoadFailed() {
                    imageLoaded = false;
                    if (NativeAdBase.this instanceof NativeHomeAd) {
                        notifyLoadFailed();
                    } else {
                        // An OutOfMemoryError while decoding the placeholder is swallowed, and the
                        // listener is then not called.
                        try {
                            NativeAdBase.this.imageBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.native_ad_load_icon);
                            if (imageListener != null)
                                imageListener.onImageLoaded(NativeAdBase.this, NativeAdBase.this.imageBitmap);
                        } catch (OutOfMemoryError e) {
                        }
                    }
                }
            });
        }
    }

    public void setIconListener(AdIconCallback listener) {
        iconListener = listener;
    }

    public void setImageListener(AdImageCallback listener) {
        imageListener = listener;
    }

    /**
     * Subclasses attach the ad to a given view and detach it; AdmobNativeAd leaves both empty and
     * renders through populate instead.
     */
    public abstract void unbindView();
    public abstract void bindView(View view);
}
