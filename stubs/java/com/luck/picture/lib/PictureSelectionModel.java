// Stand-in for the media picker library's chained pick options: the ones that shape the system
// picker's request are kept, the library gallery's display options are accepted and ignored.
package com.luck.picture.lib;

import android.content.Intent;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

public class PictureSelectionModel {
    private static final String[] TYPES = {"*/*", "image/*", "video/*", "audio/*"};
    private final PictureSelector mSelector;
    private final int mChooseMode;
    private int mMaxSelectNum = 9;
    private int mSelectionMode = PictureConfig.MULTIPLE;

    PictureSelectionModel(PictureSelector selector, int chooseMode) {
        mSelector = selector;
        mChooseMode = chooseMode;
    }

    public PictureSelectionModel maxSelectNum(int max) { mMaxSelectNum = max; return this; }
    /** PictureConfig.SINGLE or MULTIPLE. */
    public PictureSelectionModel selectionMode(int mode) { mSelectionMode = mode; return this; }

    /** The current selection; the system picker cannot preselect it. */
    public PictureSelectionModel selectionMedia(List<LocalMedia> selection) { return this; }

    // Options of the library's own gallery screen; the system picker has none of them.
    public PictureSelectionModel minSelectNum(int min) { return this; }
    public PictureSelectionModel theme(int themeId) { return this; }
    public PictureSelectionModel previewImage(boolean enable) { return this; }
    public PictureSelectionModel previewVideo(boolean enable) { return this; }
    public PictureSelectionModel enablePreviewAudio(boolean enable) { return this; }
    public PictureSelectionModel isCamera(boolean enable) { return this; }
    public PictureSelectionModel enableCrop(boolean enable) { return this; }
    public PictureSelectionModel compress(boolean enable) { return this; }
    public PictureSelectionModel glideOverride(int width, int height) { return this; }
    public PictureSelectionModel previewEggs(boolean enable) { return this; }
    public PictureSelectionModel withAspectRatio(int x, int y) { return this; }
    public PictureSelectionModel hideBottomControls(boolean hide) { return this; }
    public PictureSelectionModel isGif(boolean enable) { return this; }
    public PictureSelectionModel freeStyleCropEnabled(boolean enable) { return this; }
    public PictureSelectionModel circleDimmedLayer(boolean enable) { return this; }
    public PictureSelectionModel showCropFrame(boolean show) { return this; }
    public PictureSelectionModel showCropGrid(boolean show) { return this; }
    public PictureSelectionModel openClickSound(boolean enable) { return this; }

    /** The system picker request: the kind's MIME type, several items when multiple. */
    public Intent buildIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(TYPES[mChooseMode >= 0 && mChooseMode < TYPES.length ? mChooseMode : 0]);
        if (mChooseMode == 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        }
        if (mSelectionMode == PictureConfig.MULTIPLE && mMaxSelectNum > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        return intent;
    }

    /** Opens the picker; the result comes back to the fragment's onActivityResult. */
    public void forResult(int requestCode) {
        mSelector.getFragment().startActivityForResult(buildIntent(), requestCode);
    }
}
