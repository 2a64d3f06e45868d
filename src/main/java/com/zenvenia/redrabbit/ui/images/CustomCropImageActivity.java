package com.zenvenia.redrabbit.ui.images;

import android.view.Menu;
import android.view.MenuItem;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zenvenia.redrabbit.R;

/**
 * The crop screen, which also lets the photo be used as it was taken.
 */
public class CustomCropImageActivity extends CropImageActivity {

    /** The result that PhotoEnabledActivity takes as "stamp the photo without cropping". */
    static final int RESULT_USE_AS_IS = 3820;

    private static final int MENU_USE_AS_IS = 3820;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_USE_AS_IS, Menu.NONE, R.string.action_use_photo_as_is)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_USE_AS_IS) {
            setResult(RESULT_USE_AS_IS);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
