/*
 * Builds and sends the contents of one home-screen widget, using per-widget settings from the
 * default SharedPreferences whose keys end in the widget id. The static run checks whether the
 * refresh interval has passed, then either reloads the last shown photo or takes a new photo or
 * collage from the cached or freshly fetched list. The bitmap may be filtered and goes into the
 * fit or fill image view with padding, margin and frame colour; then one caption view is chosen
 * and styled. All changes go to the given RemoteViews, which is handed to AppWidgetManager at the
 * end, even after an exception while building it.
 */
package com.lansatec.lwwp;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Runnable wrapper whose run() only forwards the package-visible fields to the static run, so all
 * five fields must be set before the thread starts.
 */
public class WidgetWorker implements Runnable {

    static final String TAG = "CWW WidgetWorker";

    Context context;
    int wid;
    /**
     * When true, the interval check is skipped and a new photo or collage is always built.
     */
    boolean ignoreCache = false;

    RemoteViews remoteViews;

    AppWidgetManager appWidgetManager;

    /**
     * Any exception while building the views is caught and logged, so the second try block still
     * pushes whatever was set on remoteViews so far.
     */
    public static void run(AppWidgetManager appWidgetManager, int wid, RemoteViews remoteViews,
            boolean ignoreCache, Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            Log.i(TAG, "Started for widget: " + wid);

            boolean getNewPhoto = true;
            if (!ignoreCache) {
                Log.i(TAG, "Widget update, checking for set refresh interval...: "
                        + wid);
                // A missing key gives 0, so the elapsed time is huge and the first update always
                // takes a new photo.
                long lastTime = prefs.getLong("lastTime" + wid, 0);
                long currentTime = System.currentTimeMillis();
                // The interval is stored as a string of minutes; "5" gives 300000 ms, and with
                // 120000 ms elapsed the log reports (300000 - 120000) / 1000 = 180 seconds left. A
                // non-numeric value throws NumberFormatException, which the outer catch handles.
                int intervalPhoto = Integer.parseInt(prefs.getString("intervalPhoto_w" + wid,
                        "5"));
                // The long literal keeps the product in long arithmetic before it is compared with
                // the millisecond difference.
                if (((currentTime - lastTime) < (intervalPhoto * 1000L * 60))) {
                    Log.i(TAG, "Nothing to be done for another: "
                            + ((intervalPhoto * 1000L * 60 - currentTime + lastTime) / 1000)
                            + " seconds. Using old photo ");
                    getNewPhoto = false;
                }
            }

            // Selection mode 3 refreshes the weather at most once an hour, and the timestamp key
            // is shared by all widgets, not per widget.
            int selectby = Integer.parseInt(prefs.getString("selectby_w" + wid, "0"));
            if (selectby == 3) {
                long lastWeather = prefs.getLong("lastWeather", 0);
                if ((System.currentTimeMillis() - lastWeather) > (1000 * 60 * 60)) {
                    // check the weather every hour
                    PhotoUtils.getWeather(context);
                }
            }

            // Type "1" is the single-photo (classic) mode; any other value builds a collage
            // through getCollage further down.
            boolean classic = prefs.getString("type_w" + wid, "1").equals("1");

            if (classic) {
                remoteViews.setViewVisibility(R.id.view_full_screen, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.view_full_screen, View.GONE);
            }

            Bitmap b = null;

            // When no size has been saved for this widget, the current static width and height of
            // UpdateWidgetService are used.
            int min_widget_width = prefs.getInt("min_widget_width" + wid, UpdateWidgetService.width);
            int min_widget_height = prefs.getInt("min_widget_height" + wid,
                    UpdateWidgetService.height);
            int max_widget_width = prefs.getInt("max_widget_width" + wid, UpdateWidgetService.width);
            int max_widget_height = prefs.getInt("max_widget_height" + wid,
                    UpdateWidgetService.height);
            int minScreenDimension = UpdateWidgetService.minScreenDimension;
            int width, height;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // pick the widget dimensions matching the current screen orientation
            if (metrics.heightPixels > metrics.widthPixels) {
                // Portrait uses the narrow width and the tall height; landscape uses the wide
                // width and the short height.
                width = min_widget_width;
                height = max_widget_height;
            } else {
                width = max_widget_width;
                height = min_widget_height;
            }

            Log.w(TAG, "bitmap width, height" + width + " " + height);
            // Only classic mode reuses the saved photo within the interval; collage mode always
            // rebuilds. With no saved path, b stays null and the failure status branch runs.
            if (!getNewPhoto && classic) {
                String path = prefs.getString("current_widget_photo" + wid, null);
                if (path != null) {
                    Photo photo = new Photo();
                    photo.path = path;
                    b = getBitmap4Photo(photo, width, height, context, wid);
                }
            } else {
                PhotoUtils.setCurrentPicsSelector("_w" + wid, context);
                // The selector is read back from preferences right after setCurrentPicsSelector,
                // with "All" when the key is absent.
                String currentPicsSelector = prefs.getString("currentPicsSelector_w" + wid, "All");
                Log.i(TAG, "currentPicsSelector: " + currentPicsSelector);

                List<Photo> pics = null;

                List<Photo> photosFromCache = PhotoUtils.getPhotosFromCache(currentPicsSelector,
                        60);
                // A background cache refresh starts for non-local selectors when the cache holds
                // fewer than 60 photos or the last web fetch for this selector is over 24 hours
                // old. The service runs on its own, so this update still uses the current cache
                // contents.
                if (!currentPicsSelector.contains("local_albums")
                        && (photosFromCache.size() < 60 || (System.currentTimeMillis() - prefs
                                .getLong("lastWeb" + currentPicsSelector, 0)) > (1000 * 60 * 60 * 24))) {
                    Intent intent = new Intent(context, CacheService.class);
                    // refresh cache for this widget
                    intent.putExtra("what", "_w" + wid);
                    context.startService(intent);
                }

                if (photosFromCache.size() != 0) {
                    // use photos from cache
                    PhotoUtils.picsMap.put(currentPicsSelector, photosFromCache);
                    pics = photosFromCache;
                } else {
                    // Only reached when the cache is empty: photo ids are fetched here, on this
                    // thread. If none come back, pics stays null and is still passed to
                    // getNextPhoto or getCollage.
                    Set<Photo> newPhotos = PhotoUtils.fetchPhotoIds("_w" + wid, context);
                    Log.i(TAG, "currentPicsSelector: " + currentPicsSelector);
                    if (newPhotos.size() > 0) {
                        List<Photo> newPicList = new ArrayList<Photo>(newPhotos);
                        PhotoUtils.picsMap.put(currentPicsSelector, newPicList);
                        // The photo count is kept as a string and rewritten only when the fetched
                        // count differs from the stored one.
                        int picsSize = Integer.parseInt(prefs.getString("picsSize" + wid, "0"));
                        if (newPicList.size() != picsSize) {
                            picsSize = newPicList.size();
                            prefs.edit().putString("picsSize" + wid, String.valueOf(picsSize))
                                    .commit();
                        }
                        pics = newPicList;
                        prefs.edit().putLong("lastWeb" + wid, System.currentTimeMillis()).commit();
                    }
                }

                if (classic) {
                    Photo photo = PhotoUtils.getNextPhoto("" + wid, pics, context);
                    b = getBitmap4Photo(photo, width, height, context, wid);
                    // Saving the path lets the next update inside the interval show the same photo
                    // without picking again.
                    prefs.edit().putString("current_widget_photo" + wid, photo.path).commit();
                } else {
                    b = PhotoUtils.getCollage(pics, width, height, "" + wid, context);
                }
            }
            if (b != null) {
                // Filter "0" means no filter; any other number is passed with the widget id to
                // filterBitmap, which replaces b.
                int filter = Integer.parseInt(prefs.getString("filter_w" + wid, "0"));
                if (filter != 0) {
                    b = PhotoUtils.filterBitmap(b, filter, "" + wid, prefs);
                }
                int img_to_hide, img_to_show;
                int frame_with_color, frame_without_color;
                // "2" selects fit in classic mode, and collage mode always uses the fit views; the
                // default "3" gives fill. getBitmap4Photo reads the same key, so the scaling and
                // the chosen view agree.
                if (prefs.getString("fit_classic_w" + wid, "3").equals("2") || !classic) {
                    // FIT
                    img_to_hide = R.id.img1;
                    img_to_show = R.id.img_fit;
                    frame_with_color = R.id.photo_frame_fit;
                    frame_without_color = R.id.photo_frame;
                    Log.d(TAG, "FIT");

                } else {
                    // FILL
                    img_to_hide = R.id.img_fit;
                    img_to_show = R.id.img1;
                    frame_with_color = R.id.photo_frame;
                    frame_without_color = R.id.photo_frame_fit;
                    Log.d(TAG, "FILL");
                }

                remoteViews.setBitmap(img_to_show, "setImageBitmap", b);
                // Only one image view is shown; the other is set to a transparent resource so no
                // old bitmap stays in it.
                remoteViews.setInt(img_to_hide, "setImageResource", android.R.color.transparent);

                remoteViews.setInt(img_to_show, "setBackgroundResource",
                        getPaddingResourceId(prefs, wid));

                remoteViews.setInt(R.id.widget_root, "setBackgroundResource",
                        getMarginResourceId(prefs, wid));
                remoteViews.setInt(frame_with_color, "setBackgroundColor",
                        getFrameColor(prefs, wid));

                // Only the frame around the visible image gets the chosen colour; the other frame
                // is cleared to transparent.
                remoteViews.setInt(frame_without_color, "setBackgroundResource",
                        android.R.color.transparent);
                remoteViews.setViewVisibility(R.id.status, View.GONE);
                remoteViews.setViewVisibility(img_to_show, View.VISIBLE);
                remoteViews.setViewVisibility(img_to_hide, View.GONE);
                Log.d(TAG, "Setting bitmap to remoteViews: " + b);

            } else {
                // The status text is set only when the user allows it; its visibility is not
                // changed on this path.
                if (prefs.getBoolean("showstatus_w" + wid, true)) {
                    remoteViews.setTextViewText(R.id.status,
                            context.getString(R.string.failed_please_try_again_));
                }
                Log.d(TAG, "No bitmap ");
            }
            // Position 0 hides all four captions; 1 shows the top title, 3 the top right, 4 the
            // bottom right, and 2 or any other value the bottom title. For 3, txt_to_hide2 becomes
            // bottom_title, so top, bottom and bottom-right are hidden and only top-right shows.
            int text_position = Integer
                    .parseInt(prefs.getString("text_position_w" + wid, "0"));
            if (text_position != 0) {
                int txt_to_hide1 = R.id.top_title;
                int txt_to_hide2 = R.id.top_right_title;
                int txt_to_hide3 = R.id.bottom_right_title;
                int txt_to_show = R.id.bottom_title;
                if (text_position == 1) {
                    txt_to_show = R.id.top_title;
                    txt_to_hide1 = R.id.bottom_title;
                } else if (text_position == 3) {
                    txt_to_show = R.id.top_right_title;
                    txt_to_hide2 = R.id.bottom_title;
                } else if (text_position == 4) {
                    txt_to_show = R.id.bottom_right_title;
                    txt_to_hide3 = R.id.bottom_title;
                }
                remoteViews.setViewVisibility(txt_to_show, View.VISIBLE);
                remoteViews.setViewVisibility(txt_to_hide1, View.GONE);
                remoteViews.setViewVisibility(txt_to_hide2, View.GONE);
                remoteViews.setViewVisibility(txt_to_hide3, View.GONE);

                // The size is parsed as an int and widened to float, so "10" becomes 10.0f for
                // setTextSize.
                float text_size = Integer.parseInt(prefs.getString("text_size_w" + wid, "10"));
                remoteViews.setFloat(txt_to_show, "setTextSize", text_size);

                String text_title = prefs.getString("text_title_w" + wid, "");
                remoteViews.setTextViewText(txt_to_show, text_title);

                int text_color = prefs.getInt("text_color_w" + wid, Color.WHITE);
                remoteViews.setTextColor(txt_to_show, text_color);

                int back_color = prefs.getInt("text_background_color_w" + wid, Color.TRANSPARENT);
                remoteViews.setInt(txt_to_show, "setBackgroundColor", back_color);
            } else {
                remoteViews.setViewVisibility(R.id.top_title, View.GONE);
                remoteViews.setViewVisibility(R.id.bottom_title, View.GONE);
                remoteViews.setViewVisibility(R.id.top_right_title, View.GONE);
                remoteViews.setViewVisibility(R.id.bottom_right_title, View.GONE);
            }
        } catch (Exception e) {
            if (prefs.getBoolean("showstatus_w" + wid, true)) {
                remoteViews.setTextViewText(R.id.status, "Greška.");
            }
            Log.e(TAG, e.toString(), e);
        }
        // A separate try so the update is still sent after a failure above, and an error from the
        // manager is only logged.
        try {
            Log.d(TAG, "Applying changes... ");
            appWidgetManager.updateAppWidget(wid, remoteViews);
            Log.d(TAG, "Done applying changes ");
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

    }

    public void run() {
        run(appWidgetManager, wid, remoteViews, ignoreCache, context);
    }

    /**
     * Reads only the image bounds first; options.outWidth stays 0 when they can't be read. With
     * valid bounds, the source and target sizes go to fitInside for fit ("2") or to fill
     * otherwise, and that result is returned. On failure the result of the bounds-only decode is
     * returned.
     */
    private static Bitmap getBitmap4Photo(Photo photo, int width, int height, Context context,
            int wid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Log.d(TAG, "Loading: " + photo);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap b = PhotoUtils.decodeFromPathOrUri(photo, options, context);
        if (options.outWidth > 0) {

            if (prefs.getString("fit_classic_w" + wid, "3").equals("2")) {
                // FIT
                b = PhotoUtils.fitInside(options.outWidth, options.outHeight, width, height, photo,
                        context);
            } else {
                b = PhotoUtils.fill(options.outWidth, options.outHeight, width, height, photo,
                        context);
            }
        } else {
            Log.e(TAG, "problem with decoding: " + photo);
            // probably photo does not exist
            File f = new File(photo.path);
            // Removes a cached file at photo.path so it is not picked again; a local photo is the
            // user's own and stays.
            if (photo.path.contains(Utils.IMAGE_CACHE_DIR))
                f.delete();
        }
        return b;
    }

    /**
     * Maps the frame width setting to a padding drawable: 1, 4, 8 and 16 have their own drawables,
     * and any other value, such as 0 or 5, gives widget_padding0.
     */
    private static int getPaddingResourceId(SharedPreferences prefs, int wid) {
        int width = Integer.parseInt(prefs.getString("frame_width_w" + wid, "0"));
        int resource_id = R.drawable.widget_padding0;
        switch (width) {
            case 1:
                resource_id = R.drawable.widget_padding1;
                break;
            case 4:
                resource_id = R.drawable.widget_padding4;
                break;
            case 8:
                resource_id = R.drawable.widget_padding8;
                break;
            case 16:
                resource_id = R.drawable.widget_padding16;
                break;
            default:
                break;
        }

        return resource_id;
    }

    /**
     * Uses the same width-to-drawable mapping as the padding, but reads the margin setting; the
     * result is set as the background of the widget root.
     */
    private static int getMarginResourceId(SharedPreferences prefs, int wid) {
        int width = Integer.parseInt(prefs.getString("margin_width_w" + wid, "0"));
        int resource_id = R.drawable.widget_padding0;
        switch (width) {
            case 1:
                resource_id = R.drawable.widget_padding1;
                break;
            case 4:
                resource_id = R.drawable.widget_padding4;
                break;
            case 8:
                resource_id = R.drawable.widget_padding8;
                break;
            case 16:
                resource_id = R.drawable.widget_padding16;
                break;
            default:
                break;
        }

        return resource_id;
    }

    /**
     * The colour is stored as an int, with opaque white when the widget has none saved.
     */
    private static int getFrameColor(SharedPreferences prefs, int wid) {
        return prefs.getInt("frame_col_w" + wid, Color.WHITE);
    }

}
