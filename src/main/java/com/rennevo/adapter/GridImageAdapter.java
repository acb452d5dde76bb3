/*
 * Feeds a RecyclerView with one row for each selected video, then one add row at the end while
 * fewer than selectMax videos are held. Each video row shows a thumbnail made from the file, the
 * file name and its duration as mm:ss. Tapping a video row reports the row's current position to
 * the item listener; tapping the add row calls the add listener given to the constructor. The list
 * and selectMax are set from outside and read on every count and bind, so a change shows once the
 * adapter is notified.
 */
package com.rennevo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.luck.picture.lib.entity.LocalMedia;
import com.rennevo.usbcamera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Album list: one row a video (thumbnail, name, duration), then an "add" row while fewer than
 * the maximum are selected.
 */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {
    public interface onAddPicClickListener {
        void onAddPicClick();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    private final LayoutInflater mInflater;
    private final onAddPicClickListener mOnAddPicClickListener;
    private OnItemClickListener mItemClickListener;
    private List<LocalMedia> list = new ArrayList<>();
    private int selectMax = 9;

    public GridImageAdapter(Context context, onAddPicClickListener onAddPicClickListener) {
        mInflater = LayoutInflater.from(context);
        mOnAddPicClickListener = onAddPicClickListener;
    }

    public void setList(List<LocalMedia> list) {
        this.list = list;
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // With 3 of 9 the count is 4, the last row being the add row; at 9 of 9, or more, the
        // count is capped at selectMax and there is no add row.
        return list.size() < selectMax ? list.size() + 1 : selectMax;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_grid_video, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Only the row just past the last video gets here, and that row exists only while the list
        // is below selectMax.
        if (position == list.size()) {
            holder.thumb.setImageResource(android.R.drawable.ic_input_add);
            holder.name.setText(R.string.txt_add_video);
            holder.duration.setText("");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnAddPicClickListener.onAddPicClick();
                }
            });
            return;
        }

        LocalMedia media = list.get(position);
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(media.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb != null) {
            holder.thumb.setImageBitmap(thumb);
        } else {
            holder.thumb.setImageResource(android.R.drawable.ic_media_play);
        }
        holder.name.setText(new File(media.getPath()).getName());
        // Milliseconds are truncated to whole seconds: 125400 ms gives 125 s and shows 02:05; past
        // 99 minutes the minutes field simply widens.
        long seconds = media.getDuration() / 1000;
        holder.duration.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // The position is read when the row is clicked, so it follows any moves made
                    // since binding.
                    mItemClickListener.onItemClick(holder.getAdapterPosition(), v);
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;
        final TextView duration;

        ViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.iv_thumb);
            name = view.findViewById(R.id.tv_name);
            duration = view.findViewById(R.id.tv_duration);
        }
    }
}
