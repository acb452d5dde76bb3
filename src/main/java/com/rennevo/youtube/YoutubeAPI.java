package com.rennevo.youtube;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamContentDetails;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Wrapper over the YouTube Data API live endpoints. Every call does blocking network I/O.
 */
public class YoutubeAPI {
    private static final String TAG = "YoutubeAPI";

    /**
     * Sent as the application name with each request.
     */
    private static final String APPLICATION_NAME = "API code samples";

    /**
     * Global instance of the scopes required by this api.
     */
    private static final Collection<String> SCOPES =
            Arrays.asList("https://www.googleapis.com/auth/youtube.readonly");
    /**
     * Global instance of the JSON factory.
     */
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    private YouTube mYoutubeService;

    /**
     * The credential authorizes every request made through this instance.
     */
    public YoutubeAPI(HttpRequestInitializer accountCredential) throws GeneralSecurityException, IOException {
        mYoutubeService = getService(accountCredential);
    }

    /**
     * Build and return an authorized API client service, such as a YouTube
     * Data API client service.
     *
     * @return an authorized API client service
     * @throws GeneralSecurityException, IOException
     */
    public YouTube getService(HttpRequestInitializer accountCredential) throws GeneralSecurityException, IOException {
        // Each service gets its own transport.
        NetHttpTransport httpTransport = new NetHttpTransport();
        return new YouTube.Builder(
                httpTransport, JSON_FACTORY, accountCredential)
                .setApplicationName(APPLICATION_NAME)
                .setRootUrl(System.getProperty("youtube.root.url", YouTube.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * 创建直播
     */
    public LiveBroadcast createLiveBroadcast(String title, String description, DateTime scheduledStartTime,
                                             DateTime scheduledEndTime, String privacyStatus, boolean isPanorama) throws IOException {
        LiveBroadcast broadcast = new LiveBroadcast();
        LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
        // These content settings are fixed for every broadcast; only the projection varies.
        contentDetails.setEnableClosedCaptions(true);
        contentDetails.setEnableContentEncryption(true);
        contentDetails.setEnableDvr(true);
        contentDetails.setEnableEmbed(true);
        contentDetails.setRecordFromStart(true);
        contentDetails.setStartWithSlate(false);
        contentDetails.setEnableLowLatency(false);
        contentDetails.setLatencyPreference("normal");
        contentDetails.setStereoLayout("left_right");
        if (isPanorama) {
            // "360" marks a panoramic broadcast. Otherwise the projection is left to the API
            // default.
            contentDetails.setProjection("360");
        }
        broadcast.setContentDetails(contentDetails);

        LiveBroadcastSnippet liveBroadcastSnippet = new LiveBroadcastSnippet();
        liveBroadcastSnippet.setScheduledStartTime(scheduledStartTime);
        liveBroadcastSnippet.setScheduledEndTime(scheduledEndTime);
        liveBroadcastSnippet.setTitle(title);
        liveBroadcastSnippet.setDescription(description);
        broadcast.setSnippet(liveBroadcastSnippet);

        LiveBroadcastStatus status = new LiveBroadcastStatus();
        // Takes the API's privacy strings, such as "public", "private" or "unlisted".
        status.setPrivacyStatus(privacyStatus);
        broadcast.setStatus(status);


        // The part list must name every part set on the resource, or those parts are not sent.
        YouTube.LiveBroadcasts.Insert liveBroadcastInsert =
                mYoutubeService.liveBroadcasts().insert("snippet,contentDetails,status", broadcast);

        return liveBroadcastInsert.execute();
    }

    /**
     * 创建直播渠道
     */
    public LiveStream createLiveStream(String title, String description) throws IOException {
        // Create a live stream with CDN settings, content details and snippet.
        LiveStream stream = new LiveStream();

        CdnSettings cdn = new CdnSettings();
        // Variable frame rate and resolution let the encoder change settings without a new stream.
        cdn.setFrameRate("variable");
        cdn.setIngestionType("rtmp");
        cdn.setResolution("variable");
        stream.setCdn(cdn);

        LiveStreamContentDetails streamContentDetail = new LiveStreamContentDetails();
        // Reusable, so the stream can be bound to later broadcasts.
        streamContentDetail.setIsReusable(true);
        stream.setContentDetails(streamContentDetail);

        LiveStreamSnippet snippet = new LiveStreamSnippet();
        snippet.setDescription(description);
        snippet.setTitle(title);
        stream.setSnippet(snippet);

        // Insert the stream for the set title.
        YouTube.LiveStreams.Insert liveStreamInsert =
                mYoutubeService.liveStreams().insert("snippet,cdn,contentDetails,status", stream);

        return liveStreamInsert.execute();
    }

    /**
     * Binds a YouTube broadcast to a stream
     * @param broadcastId ID of the broadcast to bind
     * @param streamId ID of the stream to bind
     */
    public void bindLiveBroadcast(String broadcastId, String streamId) throws IOException {
        // Only the snippet part is returned; errors surface as IOException from execute.
        YouTube.LiveBroadcasts.Bind boundBroadcastRequest =
                mYoutubeService.liveBroadcasts().bind(broadcastId, "snippet");
        boundBroadcastRequest.setStreamId(streamId);

        boundBroadcastRequest.execute();
    }

    /**
     * Returns the lifecycle status from the response. This may be an intermediate one, such as
     * testStarting, instead of the target. valueOf throws IllegalArgumentException for a status
     * missing from the enum.
     */
    public BroadcastStatus transBroadcast(String broadcastId, BroadcastStatus status) throws IOException {
        // Construct and execute the request to return a LiveBroadcast
        // resource for the event. Set the return part to
        // "snippet,status" so that any updates to those parts in
        // the resource are returned in the response.
        LiveBroadcast response = mYoutubeService.liveBroadcasts().transition(status.toString(), broadcastId, "snippet,status").execute();

        return BroadcastStatus.valueOf(response.getStatus().getLifeCycleStatus());
    }

    public BroadcastStatus queryBroadcastStatus(String broadcastId) throws IOException {
        LiveBroadcastListResponse broadcastListResponse = mYoutubeService.liveBroadcasts().list("status").setId(broadcastId).execute();
        // Since an ID is specified in the API request, the API response
        // will contain information for only one event or no information if the event does not exist.
        List<LiveBroadcast> broadcasts = broadcastListResponse.getItems();
        // A broadcast that no longer exists is reported as revoked.
        if (broadcasts == null || broadcasts.isEmpty()) {
            return BroadcastStatus.revoked;
        }

        return BroadcastStatus.valueOf(broadcasts.get(0).getStatus().getLifeCycleStatus());
    }

    public StreamStatus queryStreamStatus(String streamId) throws IOException {
        LiveStreamListResponse streamListResponse = mYoutubeService.liveStreams().list("snippet,cdn,contentDetails,status").setId(streamId).execute();
        // Since an ID is specified in the API request, the API response
        // will contain information for only one stream or no information if the stream does not exist.
        List<LiveStream> streams = streamListResponse.getItems();
        // A stream that no longer exists is reported as error.
        if (streams == null || streams.isEmpty()) {
            return StreamStatus.error;
        }

        // valueOf throws for any status name outside StreamStatus.
        return StreamStatus.valueOf(streams.get(0).getStatus().getStreamStatus());
    }

}
