/*
 * Opens a URL string in whichever app handles ACTION_VIEW for it, starting the activity from the
 * given context.
 */
package com.zenvenia.redrabbit.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CommonIntents {

  public static void intentOpenKnowledgeBase(Context context, String url) {
    Uri uri = Uri.parse(url);
    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
  }
}
