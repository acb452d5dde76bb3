/*
 * Moves a YouTube broadcast through testing to live, and later to complete, on a dedicated looper
 * thread, so blocking network calls and sleeps stay off the caller. The constructor starts the
 * worker and waits until its handler exists. publishCurrentBroadcast and finishCurrentBroadcast
 * only post messages, which the worker handles one at a time in arrival order. Broadcast ID,
 * stream ID and credential are read from LiveParamsCache each time a message is handled.
 */
package com.rennevo.youtube;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rennevo.live.LiveParamsCache;

public class YoutubeLivePublisher {
    private static final String TAG = "YoutubeLivePublisher";

    private final Object mSync = new Object();
    private YoutubeLivePublisher.YoutubeLiveThread thread;
    private static final int MSG_PUBLISH_BROADCAST = 0;
    private static final int MSG_FINISH_BROADCAST = 1;

    /**
     * Blocks the calling thread on mSync until the worker's run has created the handler, so the
     * post methods have a handler to send to.
     */
    public YoutubeLivePublisher() {
        thread = new YoutubeLiveThread();
        thread.start();
        synchronized (mSync) {
            if (thread.handler == null) {
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Returns at once. Because one looper handles messages in order, a finish posted while
     * publishing is still polling runs only after publishing returns.
     */
    public void publishCurrentBroadcast() {
        thread.handler.sendEmptyMessage(MSG_PUBLISH_BROADCAST);
    }

    public void finishCurrentBroadcast() {
        thread.handler.sendEmptyMessage(MSG_FINISH_BROADCAST);
    }

    private class YoutubeLiveThread extends Thread{
        private static final String TAG_THREAD = "YoutubeLiveThread";

        public Handler handler;

        @Override
        public void run() {
            // Must come before the handler is created, since a Handler built with no arguments
            // binds to the current thread's looper.
            Looper.prepare();
            // The handler is assigned under mSync, and notifyAll wakes the constructor waiting for
            // it.
            synchronized (mSync) {
                handler = new YoutubeLiveHandler();
                mSync.notifyAll();
            }
            Looper.loop();
        }
    }

    private class YoutubeLiveHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_PUBLISH_BROADCAST:
                    publishBroadcast();
                    break;
                case MSG_FINISH_BROADCAST:
                    finishPublishBroadcast();
                    break;
            }
        }

        private void publishBroadcast() {
            //publish broadcast
            try {
                // Read when the message is handled, so these values must be set before publishing
                // begins.
                String broadcastId = LiveParamsCache.getInstance().getYoutubeParams().getBroadcastId();
                String streamId = LiveParamsCache.getInstance().getYoutubeParams().getStreamId();
                YoutubeAPI youtubeAPI = new YoutubeAPI(LiveParamsCache.getInstance().getYoutubeParams().getCredential());
                //check stream ready
                StreamStatus streamStatus = youtubeAPI.queryStreamStatus(streamId);
                // If the first query is not active, up to 20 more queries run 5 seconds apart,
                // about 100 seconds in all.
                if(streamStatus!=StreamStatus.active)
                    for (int i = 0; i < 20; i++) {
                        Thread.sleep(5000);
                        streamStatus = youtubeAPI.queryStreamStatus(streamId);
                        if(streamStatus==StreamStatus.active){
                            break;
                        }
                    }
                // Gives up before any broadcast transition if the stream never became active.
                if(streamStatus!=StreamStatus.active){
                    Log.e(TAG,"Wait for stream status changed timeout. The current status is " + streamStatus);
                    return;
                }

                //check broadcast ready and then change to test
                if(!transStatusAndWait(youtubeAPI, broadcastId, BroadcastStatus.testing, BroadcastStatus.testStarting))
                    return;

                //check test prepared and then change to live
                if(!transStatusAndWait(youtubeAPI, broadcastId, BroadcastStatus.live, BroadcastStatus.liveStarting))
                    return;

            } catch (Exception e) {
                // Any failure, including an interrupted sleep, ends publishing here with a log,
                // and the broadcast stays at whatever state it reached.
                Log.e(TAG, "Catch exception when publish broadcast", e);
            }
        }

        /**
         * Requests the transition and returns true when the reply is already targetStatus. A reply
         * of waitStatus polls every 5 seconds, up to 20 times. Any other status returns false. For
         * example, asking for testing and getting testStarting starts polling, which succeeds once
         * testing is reported.
         */
        private boolean transStatusAndWait(YoutubeAPI youtubeAPI, String broadcastId, BroadcastStatus targetStatus, BroadcastStatus waitStatus) throws Exception{
            BroadcastStatus broadcastStatus = youtubeAPI.transBroadcast(broadcastId, targetStatus);
            if(targetStatus!=broadcastStatus && waitStatus!=broadcastStatus){
                Log.e(TAG,"trans broadcast to testing failed, the current status is "+broadcastStatus);
                return false;
            }
            if(targetStatus==broadcastStatus)
                return true;
            if(waitStatus==broadcastStatus)
                for (int i = 0; i < 20; i++) {
                    Thread.sleep(5000);
                    broadcastStatus = youtubeAPI.queryBroadcastStatus(broadcastId);
                    if(targetStatus==broadcastStatus){
                        return true;
                    }else if(waitStatus!=broadcastStatus){
                        Log.e(TAG,"trans broadcast to testing failed, the current status is "+broadcastStatus);
                        return false;
                    }
                }
            // Reached only when all 20 polls still returned waitStatus.
            Log.e(TAG,"Wait for status changed timeout. The current status is " + broadcastStatus);
            return false;
        }

        private void finishPublishBroadcast() {
            //finish broadcast
            try {
                // Builds a new API client for this message from the cached credential.
                YoutubeAPI youtubeAPI = new YoutubeAPI(LiveParamsCache.getInstance().getYoutubeParams().getCredential());
                // cleanCurrentParams runs only if this transition does not throw. On failure, the
                // cached parameters remain.
                youtubeAPI.transBroadcast(LiveParamsCache.getInstance().getYoutubeParams().getBroadcastId(), BroadcastStatus.complete);

                //stop live, clean
                LiveParamsCache.getInstance().cleanCurrentParams();

            } catch (Exception e) {
                Log.e(TAG, "Catch exception when finish publish", e);
            }
        }
    }

}
