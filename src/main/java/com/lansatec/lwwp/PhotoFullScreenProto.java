/*
 * Abstract activity that shows one stored photo full screen, with a title bar, a link button, a
 * share button and an optional set button. It finds the photo in one of two ways. Intent extras
 * can give the path, title and id directly. For a widget, a preference keyed by the widget id
 * gives the path, and the title and id are parsed from the file name. Subclasses supply
 * setWallpaperPhoto, and isSetEnabled decides whether the set button is offered. The bitmap is
 * decoded twice: first for its size only, then downsampled to fit the screen.
 */
package com.lansatec.lwwp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows one photo, full screen.
 *
 */
public abstract class PhotoFullScreenProto extends Activity {
    static final String TAG = "CWW PhotoFullScreen";


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_full_screen);

        // Set custom font face
        final Typeface cww_font_face = Typeface.createFromAsset(getAssets(), "Courgette-Regular.ttf");
        // Applies the bundled font and a light gray color to the views under the title section,
        // before any content is filled in.
        Utils.overrideFonts(cww_font_face, this.getResources().getColor(R.color.lightest_gray), this, this.findViewById(R.id.title_section));

        final ImageView imageView = (ImageView) findViewById(R.id.photo);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tapping the photo toggles the title bar. The set button reappears only while
                // isSetEnabled holds, but it is hidden on every hide tap.
                View title_and_link = PhotoFullScreenProto.this.findViewById(R.id.title_and_link);
                if (title_and_link.getVisibility()==View.GONE) {
                    title_and_link.setVisibility(View.VISIBLE);
                    // Show set button if available
                    if (isSetEnabled()) {
                        PhotoFullScreenProto.this.findViewById(R.id.set_button).setVisibility(View.VISIBLE);
                    }
                }
                else {
                    title_and_link.setVisibility(View.GONE);
                    PhotoFullScreenProto.this.findViewById(R.id.set_button).setVisibility(View.GONE);
                }
            }
        });

        // All setup, including both decodes, runs inside one catch of Throwable. A failure leaves
        // the activity open, possibly without an image.
        try {
            // Get display info
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int yEdges = metrics.heightPixels;
            // Above Gingerbread the usable height is taken as 48 pixels less than the display
            // height.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                // Example: a 1280-pixel-high display gives a usable height of 1232.
                yEdges -= 48;
            }
            int xEdges = metrics.widthPixels;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels. These
            // values feed the sample size below.
            options.inJustDecodeBounds = true;

            final String market_link;
            // The market link is chosen by the nudity flag and is used only in the share text.
            if (PhotoUtils.ALLOW_NUDE) {
                market_link = getString(R.string.amazon_market_link);
            }
            else {
                market_link = getString(R.string.google_market_link);
            }

            // If url is null, do not show the button
            String url = null;
            String image_path_ = null;
            String id_ = null;
            String image_title_ = null;

            // Get info for image
            if (getIntent().hasExtra("image_path")) {
                image_title_ = getIntent().getStringExtra("image_title");
                Log.w(TAG, image_title_);
                image_path_ = getIntent().getStringExtra("image_path");
                Log.w(TAG, image_path_);
                id_ = getIntent().getStringExtra("image_id");
                Log.w(TAG, id_);
                // If not local
                if (image_path_.contains(Utils.IMAGE_CACHE_DIR)) {
                    url = PhotoUtils.getRealPhotoUrl(id_);
                }
                Log.w(TAG, String.valueOf(url));

            }
            else if (getIntent().hasExtra("widget_id")) {
                int widget_id = getIntent().getIntExtra("widget_id", 0);
                Log.i(TAG, "Widget: " + widget_id);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                // Widget path: the photo last shown by this widget is stored under
                // "current_widget_photo" plus the widget id. If none is stored, a toast is shown
                // and the activity closes.
                image_path_ = prefs.getString("current_widget_photo"+widget_id, "");
                Log.i(TAG, "image_path_: " + image_path_);

                if (image_path_.equals("")) {
                    Toast.makeText(this, "Unable to find photo.", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // Takes the text between the last '/' and the last '_'. Example: ".../Sunset by
                // Ann_42_l.jpg" gives "Sunset by Ann_42". The title is then everything before the
                // first '_' ("Sunset by Ann"), and the id is everything after it ("42").
                String image_title_plus_space_id = image_path_.substring(image_path_.lastIndexOf('/')+1, image_path_.lastIndexOf('_'));

                int under_score_index = image_title_plus_space_id.indexOf('_');
                image_title_ = image_title_plus_space_id.substring(0, under_score_index);
                id_ = image_title_plus_space_id.substring(under_score_index+1);

                // If not local
                if (image_path_.contains(Utils.IMAGE_CACHE_DIR)) {
                    url = PhotoUtils.getRealPhotoUrl(id_);
                }
            }

            // Final copies let the click listeners below capture these values.
            final String image_path = image_path_;
            final String image_title = image_title_;
            final String id = id_;

            if (isSetEnabled()) {
                ImageButton set = (ImageButton) findViewById(R.id.set_button);
                set.setVisibility(View.VISIBLE);
                set.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.w(TAG, "Eh");
                        // The subclass receives the base context along with the photo's path,
                        // title and id.
                        setWallpaperPhoto(getBaseContext(), image_path, image_title, id);
                    }
                });
            }

            // Link button
            if (url != null && url.length()>0) {
                ImageButton link = (ImageButton) findViewById(R.id.link_button);
                final String the_url = url;
                link.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(Uri.parse(the_url));
                        startActivity(myIntent);
                    }
                });
            }
            else {
                findViewById(R.id.link_button).setVisibility(View.GONE);
            }

            ImageButton share = (ImageButton) findViewById(R.id.share_button);
            share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");

                    // Shares the image as a file URI built from its path. The text adds the title,
                    // the photo's url derived from its id, and the market link.
                    Uri uri = Uri.parse("file://" + image_path);
                    share.putExtra(android.content.Intent.EXTRA_STREAM, uri);

                    share.putExtra(android.content.Intent.EXTRA_TITLE, image_title);

                    share.putExtra(android.content.Intent.EXTRA_TEXT, image_title + " " + PhotoUtils.getRealPhotoUrl(id) + " - (Shared via 'MC-Photo' Android app: " + market_link + " )");
                    share.putExtra(android.content.Intent.EXTRA_SUBJECT, image_title);
                    Toast.makeText(getApplicationContext(),
                            R.string.loading_sharing_options_, 
                            Toast.LENGTH_SHORT).show();
                    startActivity(Intent.createChooser(share, getString(R.string.share_photo_)));
                }
            });

            if (image_title != null) {
                TextView title_text = (TextView) findViewById(R.id.title);
                String author = "";

                // Splits at the last " by ". Example: "Sunset by Ann" gives index 6, so the title
                // is "Sunset " (keeping its trailing space) and the author is "by Ann". With no
                // match, the whole string is the title and the author is empty.
                int index = image_title.lastIndexOf(" by ");
                if (index != -1) {
                    author = image_title.substring(index+1);
                    title_text.setText(image_title.substring(0, index+1));
                }
                else {
                    title_text.setText(image_title);
                }
                TextView author_text = (TextView) findViewById(R.id.author);
                author_text.setText(author);
            }

            BitmapFactory.decodeFile(image_path, options);

            // Integer division per axis, with the larger ratio winning. Example: 3000x2000 on
            // 720x1232 gives max(4, 1) = 4. An image smaller than the screen gives 0, which
            // BitmapFactory treats as no downsampling.
            int sample = Math.max(options.outWidth / xEdges,
                    options.outHeight / yEdges);
            // Swaps the bounds-only options for the ones from Utils before the real decode,
            // keeping the computed sample size.
            options = Utils.getBitmapFactoryOptions();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(image_path, options);
            imageView.setImageBitmap(bitmap);
        } catch (Throwable error) {
            // Only out-of-memory errors get a message for the user. All other errors are just
            // logged.
            if (error instanceof OutOfMemoryError) {
                Toast.makeText(this, "Not enough memory to show this photo.", Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, error.toString(), error);
        }
    }

    /**
     * Implemented by subclasses and called from the set button with the photo's path, title and
     * id.
     */
    public abstract void setWallpaperPhoto(Context context, String path, String title, String id);

    /**
     * True only when the intent carries a "gallery" extra and the "type" preference is "1". A
     * missing preference counts as "1".
     */
    public boolean isSetEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (getIntent().hasExtra("gallery") &&
                prefs.getString("type", "1").equals("1")) {
            return true;
        }
        return false;
    }

}
