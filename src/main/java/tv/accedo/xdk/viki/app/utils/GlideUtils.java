/*
 * Loads an image from a URL into an ImageView through Glide, showing the same placeholder resource
 * both while loading and when the load fails.
 */
package tv.accedo.xdk.viki.app.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * {@link com.bumptech.glide.Glide} related stuff
 */

public class GlideUtils {

      public static void load(Context context, String url, int placeholderId, ImageView imageView) {
          Glide.with(context)
                  .load(url)
                  .placeholder(placeholderId)
                  .error(placeholderId)
                  .into(imageView);
      }
}
