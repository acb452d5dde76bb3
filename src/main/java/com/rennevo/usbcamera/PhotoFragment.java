/*
 * Shows the chosen media in a single-column grid and lets the user change the choice through the
 * PictureSelector gallery. The selection lives in the LocalMediaHolder singleton. The grid adapter
 * is filled from it, the gallery opens with it preselected, and onActivityResult writes the
 * gallery's result back into it. Tapping an item opens an image, video or audio preview depending
 * on its type. When the hosting activity shows this fragment again, the list is refreshed from the
 * holder and the adapter is attached again.
 */
package com.rennevo.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.rennevo.adapter.GridImageAdapter;
import com.rennevo.utils.LocalMediaHolder;

import java.util.List;

/**
 * 功能：照片Fragment
 */
public class PhotoFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "PhotoFragment";
    /**
     * Inflated once and kept, so later onCreateView calls return the same view tree.
     */
    private View rootView;

    /**
     * Upper limit on selected items, used both by the gallery and by the adapter.
     */
    private int maxSelectNum = 100;
    private GridImageAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Crop aspect passed to the gallery; 16 and 9 give a 16:9 crop box.
     */
    private int aspect_ratio_x = 16, aspect_ratio_y = 9;
    /**
     * The gallery opens with this media type, so it lists videos.
     */
    private int chooseMode = PictureMimeType.ofVideo();
    private int themeId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_album, container, false);
        }

        // init runs on every onCreateView, building a new adapter and listeners even when the
        // cached root view is reused.
        init();
        return rootView;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    private GridImageAdapter.onAddPicClickListener onAddPicClickListener = new GridImageAdapter.onAddPicClickListener() {
        @Override
        public void onAddPicClick() {
            // The holder's current list is passed in as already selected. The picked list comes
            // back to onActivityResult under PictureConfig.CHOOSE_REQUEST and replaces the whole
            // selection.
            PictureSelector.create(PhotoFragment.this)
                    .openGallery(chooseMode)
                    .theme(themeId)
                    .maxSelectNum(maxSelectNum)
                    .minSelectNum(1)// 最小选择数量
                    .selectionMode(PictureConfig.MULTIPLE)// 多选 or 单选PictureConfig.MULTIPLE : PictureConfig.SINGLE
                    .previewImage(true)// 是否可预览图片
                    .previewVideo(true)// 是否可预览视频
                    .enablePreviewAudio(true) // 是否可播放音频
                    .isCamera(false)// 是否显示拍照按钮
                    .enableCrop(true)// 是否裁剪
                    .compress(false)// 是否压缩
                    .glideOverride(320, 180)// int glide加载宽高，越小图片列表越流畅
                    .previewEggs(true)//预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                    .withAspectRatio(aspect_ratio_x, aspect_ratio_y)// 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                    .hideBottomControls(true)// 是否显示uCrop工具栏，默认不显示
                    .isGif(false)// 是否显示gif图片
                    .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                    .circleDimmedLayer(false)// 是否圆形裁剪
                    .showCropFrame(false)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                    .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                    .openClickSound(true)// 是否开启点击声音
                    .selectionMedia(LocalMediaHolder.getInstance().getSelectList())// 是否传入已选图片
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        }
    };

    private void init() {
        themeId = R.style.picture_default_style;

        recyclerView = rootView.findViewById(R.id.recycler);
        // A span count of 1 makes the grid a single vertical column.
        FullyGridLayoutManager manager = new FullyGridLayoutManager(getActivity(), 1,
                GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        adapter = new GridImageAdapter(getActivity(), onAddPicClickListener);
        final ImageView addIV = rootView.findViewById(R.id.tv_add);
        // The add image outside the grid triggers the same gallery call as the adapter's add
        // callback.
        addIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddPicClickListener.onAddPicClick();
            }
        });

        LocalMediaHolder.getInstance().setContextWrapper(PhotoFragment.this.getActivity());
        adapter.setList(LocalMediaHolder.getInstance().getSelectList());
        adapter.setSelectMax(maxSelectNum);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new GridImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Reads the holder's list rather than the adapter's, so position indexes correctly
                // only while both hold the same items.
                List<LocalMedia> selectList = LocalMediaHolder.getInstance().getSelectList();

                LocalMedia media = selectList.get(position);
                // The cases 1, 2 and 3 pick the image, video and audio preview; any other value is
                // ignored.
                switch (PictureMimeType.pictureToVideo(media.getPictureType())) {
                    case 1:// 预览图片
                        PictureSelector.create(PhotoFragment.this)
                                .themeStyle(themeId)
                                .openExternalPreview(position, selectList);
                        break;
                    case 2:// 预览视频
                        PictureSelector.create(PhotoFragment.this).externalPictureVideo(media.getPath());
                        break;
                    case 3:// 预览音频
                        PictureSelector.create(PhotoFragment.this).externalPictureAudio(media.getPath());
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks return without touching the selection, so the previous list stays.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // 图片选择结果回调
                    List<LocalMedia> list = PictureSelector.obtainMultipleResult(data);
                    // The adapter and the holder both get the new list, and tryRefreshList runs on
                    // the holder before the grid is redrawn.
                    adapter.setList(list);
                    LocalMediaHolder.getInstance().resetSelectList(list);
                    LocalMediaHolder.getInstance().tryRefreshList();
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Called when MainActivity hides or shows this fragment. Only showing refreshes, and
        // setting the adapter on the RecyclerView again rebinds every row.
        if (!hidden) {
            // Fragment visible, refresh pictures.
            LocalMediaHolder.getInstance().tryRefreshList();
            adapter.setList(LocalMediaHolder.getInstance().getSelectList());
            recyclerView.setAdapter(adapter);
        }
    }
}
