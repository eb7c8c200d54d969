/*
 * Fills the photo cache in the background: each intent names a photo set in its "what" extra, the
 * service fetches that set's photo ids and loads them one by one through PhotoUtils until a cap is
 * reached. The cap depends on the WIFI state, which is read before the run and again after each
 * load, and the wifi_only preference stops the work off WIFI. Intents are handled one at a time on
 * the IntentService worker thread.
 */
package com.lansatec.lwwp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * IntentService to cache photos in the background. On WIFI up to 10 photos are cached, otherwise 3,
 * unless the user chose WIFI only.
 */
public class CacheService extends IntentService {
    static final String TAG = "CWW CacheService";
    
    public CacheService(String name) {
        super(name);
    }
    /**
     * Android creates the service from the manifest through this no-argument constructor; the name
     * only labels the worker thread.
     */
    public CacheService() {
        super("CacheService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String what = workIntent.getStringExtra("what");
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            boolean wifi_only = s.getBoolean("wifi_only", false);

            // Off WIFI the cap stays at 3, and with wifi_only set the early return means no photo
            // ids are fetched at all.
            int num = 3;
            ConnectivityManager conn_mgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = conn_mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi.isConnected()) {
                num = 10;
            } else if (wifi_only) {
                Log.i(TAG, "No WIFI and WIFI-Only set - returning");
                return;
            }
            
            String currentPicsSelector = s.getString("currentPicsSelector" + what, "All");    // Last selected photo set, default All; used for logging
            Log.d(TAG, "Starting for: " + currentPicsSelector);
            
            // The size is kept in startSize so that the check after the first pass can tell
            // whether entries were added to newPhotos while loading.
            Set<Photo> newPhotos = PhotoUtils.fetchPhotoIds(what, getApplicationContext());
            Log.i(TAG, "Fetched photoid's: " + newPhotos.size());
            
            if (newPhotos.size() != 0) {
                int startSize = newPhotos.size();
                
                // Loading walks this LinkedHashSet snapshot, which keeps the iteration order of
                // newPhotos, so the loop does not iterate newPhotos itself.
                Set<Photo> newPhotos_copy = new LinkedHashSet<>();
                Iterator<Photo> newPhotosIter = newPhotos.iterator();
                while (newPhotosIter.hasNext()) {
                    Photo photo = newPhotosIter.next();
                    newPhotos_copy.add(photo); 
                }

                Log.i(TAG, "Caching photos: " + num);
                int cnt = 0;
                Iterator<Photo> newPhotosIter_copy = newPhotos_copy.iterator();
                while (newPhotosIter_copy.hasNext()) {
                    Photo photo = newPhotosIter_copy.next();
                    // cnt counts only the calls that return false; a call returning true does not
                    // use up the cap.
                    if (!PhotoUtils.loadFromWebOrCache(photo, this, what)) {
                        cnt++;
                    }
                    Log.d(TAG, "Loading for: " + currentPicsSelector + " " + cnt);
                    // num caps the loads: 10 on WIFI, 3 off it. WIFI is asked for anew, since a
                    // NetworkInfo keeps its state: once WIFI drops, 3 is the cap, and with wifi_only
                    // nothing more is loaded.
                    mWifi = conn_mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // For example, with WIFI up num is 10; if WIFI is lost once cnt reaches 4, the
                    // cap drops to 3 and 4 >= 3 ends the loop at once.
                    if (cnt >= (mWifi.isConnected() ? num : 3) || (wifi_only && !mWifi.isConnected())) {
                        break;
                    }
                    Thread.sleep(50);
                }

                // Runs only when the first pass stopped below the cap and the set has grown; a
                // fresh snapshot is taken and its first cnt entries are passed over.
                if (newPhotos.size() > startSize && (cnt < num)) {
                    newPhotos_copy = new LinkedHashSet<Photo>();
                    newPhotosIter = newPhotos.iterator();
                    while (newPhotosIter.hasNext()) {
                        Photo photo = newPhotosIter.next();
                        newPhotos_copy.add(photo); 
                    }
                    int skip = 0;
                    newPhotosIter_copy = newPhotos_copy.iterator();
                    while (newPhotosIter_copy.hasNext()) {
                        // With cnt at 2 and the set grown to 8, the first 2 entries are skipped
                        // and loading resumes at the third.
                        if (skip < cnt) {
                            skip++;
                            newPhotosIter_copy.next();
                        } else {
                            cnt++;
                            Log.d(TAG, "Loading for: " + currentPicsSelector + " " + cnt);
                            Photo photo = newPhotosIter_copy.next();
                            PhotoUtils.loadFromWebOrCache(photo, this, what);
                            mWifi = conn_mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            // In this pass each load raises cnt whatever it returns, and any loss
                            // of WIFI ends it, whether or not wifi_only is set.
                            if (!mWifi.isConnected() || (cnt >= num)) {
                                break;
                            }
                            Thread.sleep(50);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including an InterruptedException from Thread.sleep, ends the work
            // for this intent and is only logged.
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
