/*
 * Robolectric test of the live settings panel on the camera screen. Picking on the resolution and
 * bitrate wheels updates the resolution / bitrate summary. The resolutions offered depend on the
 * camera's mode and on the preferred resolution. The fields hold the views so the pick and
 * offeredInMode helpers can reach them.
 */
package com.rennevo.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lantouzi.wheelview.WheelView;
import com.rennevo.usbcamera.CameraActivity;
import com.rennevo.usbcamera.R;
import com.rennevo.usbcamera.USBManager;
import com.rennevo.utils.LocalParamsSet;
import com.rennevo.utils.Resolution;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 10: the live settings panel of the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveSettingsTest {
    private ActivityController<CameraActivity> controller;
    private View resolutionRow;
    private WheelView resolutions;
    private TextView summary;

    @Test
    public void wheelsSetResolutionAndClampBitrate() throws Exception {
        controller = YoutubeLiveTest.openLiveCamera();
        CameraActivity camera = controller.get();
        LiveParamsTest.click(camera, R.id.btn_live_param_setting);
        summary = camera.findViewById(R.id.tv_livestream_params);
        resolutionRow = camera.findViewById(R.id.rl_resolution_set);
        resolutions = camera.findViewById(R.id.wv_resolution_set);
        View bitrateRow = camera.findViewById(R.id.rl_bitrate_set);
        WheelView bitrates = camera.findViewById(R.id.wv_bitrate_set);
        // With nothing set, the summary starts at 4K and 20 Mbps.
        assertEquals("4K / 20Mbps", summary.getText().toString());

        resolutionRow.performClick();
        assertEquals(Arrays.asList("720P", "1080P", "4K"), resolutions.getItems());
        // Choosing a resolution sets that resolution's bitrate: 10 Mbps at 1080P and 6 Mbps at
        // 720P.
        assertEquals("1080P / 10Mbps", pick(resolutions, 1));
        assertEquals("720P / 6Mbps", pick(resolutions, 0));
        resolutionRow.performClick();

        bitrateRow.performClick();
        // At 720P the bitrate wheel offers 1 to 6 Mbps; index 1 is 2 Mbps, and that value is
        // stored in LocalParamsSet.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), bitrates.getItems());
        assertEquals("720P / 2Mbps", pick(bitrates, 1));
        assertEquals(2, LocalParamsSet.getLiveBitrate());
        bitrateRow.performClick();

        resolutionRow.performClick();
        // After a bitrate has been picked, changing resolution gives 3 Mbps at 1080P and 5 Mbps at
        // 4K instead of 10 and 20.
        assertEquals("1080P / 3Mbps", pick(resolutions, 1));
        assertEquals("4K / 5Mbps", pick(resolutions, 2));
        resolutionRow.performClick();

        // 4K only for a preferred 4K in camera mode 1 or 4; otherwise a 4K setting falls back
        assertEquals(Arrays.asList("720P", "1080P"), offeredInMode(3));
        // In mode 3 the 4K setting falls back to 1080P with that resolution's 10 Mbps.
        assertEquals("1080P / 10Mbps", summary.getText().toString());
        assertEquals(Arrays.asList("720P", "1080P", "4K"), offeredInMode(1));
        LocalParamsSet.setPreferredResolution(Resolution.RESOLUTION_1080P);
        // Once the preferred resolution is 1080P, mode 4 leaves 4K out again.
        assertEquals(Arrays.asList("720P", "1080P"), offeredInMode(4));
    }

    /** Selects an item of the wheel and returns the summary. */
    private String pick(WheelView wheel, int index) {
        wheel.selectIndex(index);
        return summary.getText().toString();
    }

    /** Sets the camera's mode, comes back to the screen and reads the resolution wheel. */
    private List<String> offeredInMode(int mode) {
        USBManager.getInstance().getHandler().setDeviceValue(UVCCameraHandler.CTRL_MODE, mode);
        // Pausing and resuming makes the screen read the camera's mode afresh; idling the looper
        // then runs the work it posted.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        resolutionRow.performClick();
        List<String> offered = new ArrayList<>(resolutions.getItems());
        resolutionRow.performClick();
        return offered;
    }
}
