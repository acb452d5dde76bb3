/*
 * Keeps an in-memory list of local video entries in one eagerly created singleton and persists it
 * as JSON in the private preferences file "videolist" under the key "videos". setContextWrapper
 * must be called before any load or save. getSelectList loads and prunes the stored list once.
 * resetSelectList replaces the list. addSelectFile queues a path that tryRefreshList turns into a
 * new front entry once its duration can be read, and it saves after each add or reset.
 */
package com.rennevo.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 本地视频列表管理
 */
public class LocalMediaHolder {

    /**
     * Supplies getSharedPreferences and stays null until setContextWrapper runs, so loading or
     * saving before then throws NullPointerException.
     */
    private ContextWrapper mContextWrapper;

    private static LocalMediaHolder instance = new LocalMediaHolder();

    private LocalMediaHolder() {
    }

    public static LocalMediaHolder getInstance() {
        return instance;
    }

    public void setContextWrapper(ContextWrapper contextWrapper){
        mContextWrapper = contextWrapper;
    }

    /**
     * Holds the newest entry first. getSelectList returns this object itself, so callers share and
     * see every later change.
     */
    private LinkedList<LocalMedia> mSelectList = new LinkedList<>();

    /**
     * Set before pruning, so the stored JSON is read only on the first getSelectList call. Later
     * calls return the in-memory list as it is.
     */
    private boolean bInited = false;
    /**
     * 返回列表，首次调用时从本地读取并移除已不存在的文件
     */
    public List<LocalMedia> getSelectList() {
        if(!bInited) {
            SharedPreferences sp = mContextWrapper.getSharedPreferences("videolist", Context.MODE_PRIVATE);
            String strList = sp.getString("videos", null);
            if ( strList != null) {
                Gson gson = new Gson();
                mSelectList.addAll(gson.fromJson(strList,new TypeToken<List<LocalMedia>>() {}.getType()));
            }
            bInited = true;

            Iterator<LocalMedia> iterator  = mSelectList.iterator();
            while (iterator.hasNext()) {
                LocalMedia media = iterator.next();
                // Entries with no path, or whose file no longer exists, are dropped. For example,
                // three stored entries with one deleted file leave two. The pruned list is written
                // back only on the next save.
                if(media.getPath() == null) {
                    iterator.remove();
                } else if(!new File(media.getPath()).exists()) {
                    iterator.remove();
                }
            }
        }
        return mSelectList;
    }

    /**
     * 重置列表
     */
    public void resetSelectList(List<LocalMedia> list) {
        // Copying is skipped when the caller passes back the list from getSelectList. Otherwise
        // clear would empty the very list being copied from, and an empty list would be saved.
        if(mSelectList != list) {
            mSelectList.clear();
            mSelectList.addAll(list);
        }

        saveList();
    }

    /**
     * Path waiting to be added. It stays set while its video duration reads as zero, so a later
     * tryRefreshList can retry it.
     */
    private String mNewFilePath;
    /**
     * 添加列表
     */
    public void addSelectFile(String path) {
        if(path == null) {
            return;
        }

        // Flushes any earlier pending path first, so that path is not overwritten before it gets
        // its chance to be added.
        tryRefreshList();

        mNewFilePath = path;

        tryRefreshList();
    }

    private void saveList() {
        SharedPreferences sp = mContextWrapper.getSharedPreferences("videolist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();

        String strList = gson.toJson(mSelectList);

        editor.putString("videos",strList);
        editor.commit();
    }

    public void tryRefreshList() {
        if(mNewFilePath == null || PictureMimeType.getLocalVideoDuration(mNewFilePath) == 0) {
            return;
        }

        // A path already in the list is not added twice; a match clears the pending path.
        // getSelectList loads the stored list first, so the save below keeps it
        for (LocalMedia media: getSelectList()) {
            if (mNewFilePath.equals(media.getPath())) {
                mNewFilePath = null;
                break;
            }
        }

        // already in the list
        if (mNewFilePath == null) {
            return;
        }

        LocalMedia localMedia = new LocalMedia();
        localMedia.setPath(mNewFilePath);
        localMedia.setPictureType(PictureMimeType.createVideoType(mNewFilePath));
        localMedia.setDuration(PictureMimeType.getLocalVideoDuration(mNewFilePath));
        localMedia.setMimeType(PictureMimeType.ofVideo());
        // Inserted at the front, so the most recently added path is listed first.
        mSelectList.addFirst(localMedia);

        saveList();

        // Cleared only after the save, so a later refresh does not add the same path again.
        mNewFilePath = null;
    }
}
