/*
 * Switches every registered activity between portrait and reverse portrait as the device is turned
 * upside down and back. The activity list and the last requested orientation are static, so all
 * instances share them and one listener's event updates every registered activity. Each instance
 * adds its activity on construction, and destroy removes it.
 */
package com.rennevo.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import java.util.LinkedList;
import java.util.List;

public class SensorPortraitOrientationListener extends OrientationEventListener {
    /**
     * Shared last-requested orientation. It lets repeated events in the same band skip
     * setRequestedOrientation.
     */
    private static int mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private static List<Activity> mActivities = new LinkedList<>();

    private Activity baseActivity;
    public SensorPortraitOrientationListener(Activity base) {
        super(base);
        this.baseActivity = base;
        mActivities.add(base);
    }

    /**
     * Angles strictly between 135 and 225 select reverse portrait. Angles below 45 or above 315
     * select portrait, with ORIENTATION_UNKNOWN excluded because it is negative. Angles in between
     * match neither branch, so the current orientation holds. For example, 180 flips to reverse
     * portrait and 90 changes nothing.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        //倒置时设置反向竖屏
        if(orientation > 135 && orientation < 225){
            if(mCurrentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                for (Activity activity : mActivities) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }
        //正向时恢复竖屏
        else if(orientation != ORIENTATION_UNKNOWN && (orientation < 45 || orientation > 315)) {
            if(mCurrentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                for (Activity activity : mActivities) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
    }

    /**
     * Removes only this listener's activity from the shared list. Without it, the static list
     * keeps the activity and other listeners keep setting its orientation.
     */
    public void destroy() {
        mActivities.remove(baseActivity);
    }
}
