package com.htc.zeroediting.service;

import android.content.Intent;
import android.graphics.Point;
import android.util.LongSparseArray;

import com.htc.assetsloader.AssetsLoader;
import com.htc.assetsloader.LocalImageVideoAssetsLoader.FeedItem;
import com.htc.media.aggregator.feed.Feed;
import com.htc.media.aggregator.feed.Item;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.zero.library.collaborate.CollaborateEvent;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.framework.HtcVideoEditorImpl;
import com.htc.zeroediting.generator.ZeroGeneratorImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Makes the project of a loaded media list (posted by LoadProjectBySqlCallback): the items become
 * the editor's feed, the generator builds the play list to the theme's music, and the project is
 * saved (ProjectSaveRunnable) and handed to the listeners.
 */
class MediaListLoadTask implements Runnable {
    private static final long GENERATION_TIMEOUT_SECONDS = 60;

    final LoadProjectBySqlCallback loadCallback;
    final Feed feed;
    final Object[] params;

    MediaListLoadTask(LoadProjectBySqlCallback loadCallback, Feed feed, Object[] params) {
        this.loadCallback = loadCallback;
        this.feed = feed;
        this.params = params;
    }

    @Override
    public void run() {
        final ApiService service = loadCallback.apiService;
        final String projectPath = (String) params[1];
        final Intent intent = (Intent) params[6];
        final int actionId = (Integer) params[7];
        boolean movedAside = false;
        try {
            @SuppressWarnings("unchecked")
            final List<Item> items = feed.getItems();
            if (items == null || items.isEmpty()) {
                throw new NoContentException("No photo or video for " + projectPath);
            }
            final List<FeedItem> covers = new ArrayList<FeedItem>();
            final List<FeedItem> selects = new ArrayList<FeedItem>();
            final LongSparseArray<Item> rankMap = service.mHighlightRankMap != null ? service.mHighlightRankMap : new LongSparseArray<Item>();
            // a remix picks among the event's shared items; an editor with none (a collection) remixes all its items
            final CollaborateEvent event = FragmentInput.getCurrent().getCollaborateEvent();
            final FeedItem bucket = AssetsLoader.toFeedItem(service, items, rankMap, (int[]) params[4], (String[]) params[5], covers, selects, null, null,
                    event, null, actionId == ZeroEditingApi.GEN_PROJECT_ACTION_REMIX_B && event != null && !event.getAllMediaItems().isEmpty());
            final Map<String, FeedItem> feedItems = new HashMap<String, FeedItem>();
            for (FeedItem item : bucket.getContentsArrayList()) {
                feedItems.put(item.getLink(), item);
            }
            int[] viewSize = intent.getIntArrayExtra(ZeroEditingApi.PARAM_TARGET_VIEW_SIZE);
            Point size = viewSize == null || viewSize.length < 2 ? new Point(1920, 1080) : new Point(viewSize[0], viewSize[1]);
            // made afresh: an editor saved at the path (by an earlier making) is moved aside, not loaded into the new one,
            // whose engine would keep its track and clips
            movedAside = new File(projectPath, HtcVideoEditorImpl.PROJECT_FILENAME).exists();
            HtcVideoEditorImpl.renameToTempEditorFile(projectPath);
            final HtcVideoEditorImpl editor = new HtcVideoEditorImpl(projectPath, feedItems, size.x, size.y);
            final VideoEditorProject project = new VideoEditorProject(editor, projectPath, (String) params[2]);
            final boolean random = actionId <= ZeroEditingApi.GEN_PROJECT_ACTION_MUTE_RANDOM_THEME_IF_NO_SAVE;
            final boolean randomPath = actionId == ZeroEditingApi.GEN_PROJECT_ACTION_RANDOM_THEME_AND_NO_SAVE
                    || actionId == ZeroEditingApi.GEN_PROJECT_ACTION_MUTE_RANDOM_THEME_AND_NO_SAVE;
            final boolean mute = actionId == ZeroEditingApi.GEN_PROJECT_ACTION_MUTE_RANDOM_THEME_AND_NO_SAVE
                    || actionId == ZeroEditingApi.GEN_PROJECT_ACTION_MUTE_RANDOM_THEME_IF_NO_SAVE;
            String theme = (String) params[3];
            if (theme == null || random) {
                String[] themes = ZeroTheme.getSupportZeroTheme();
                theme = random ? themes[new Random().nextInt(themes.length)] : themes[0];
            }
            final String music = intent.getStringExtra(ZeroEditingApi.PARAM_PROJECT_USER_SELECTED_MUSIC);
            final long musicStartMs = intent.getLongExtra(ZeroEditingApi.PARAM_PROJECT_MUSIC_START_TIME, 0);
            final long musicEndMs = intent.getLongExtra(ZeroEditingApi.PARAM_PROJECT_MUSIC_END_TIME, 0);
            project.setZTheme(theme);
            project.setTitle((String) params[2]);
            project.setEventFeed(feed);
            project.setMediaSource(service.getMediaSource());
            project.setUserSelectedUris((String[]) params[5]);
            project.setSelectedMusic(music);
            project.setMusicStartTime(musicStartMs);
            project.setMusicEndTime(musicEndMs);
            project.setVideoAudioMute(mute);
            ApiService.mVideoEditor = editor;
            ApiService.mVideoProject = project;

            if (service.mZeroGenerator == null) {
                service.mZeroGenerator = new ZeroGeneratorImpl();
                service.mZeroGenerator.initProcess(service, new ZeroGeneratorListenerImpl(service));
            }
            service.mGeneratorStatus = 0;
            // without a chosen music the play list follows the theme's own track
            final String audioPath = music != null ? music : FileUtils.getAudioTrackFilename(new ZeroTheme(theme).getId());
            service.mZeroGenerator.resetProcess(editor, projectPath, bucket, covers, selects, bucket.getContentsArrayList(),
                    0, 0, project.getBeatDetectionOption(), theme, audioPath, 0, musicStartMs * 1000, musicEndMs * 1000, false, 100, mute);
            service.mZeroGenerator.startProcess();
            final long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(GENERATION_TIMEOUT_SECONDS);
            synchronized (service.mLoadingEditorPartialLock) {
                while (service.mGeneratorStatus == 0 && System.currentTimeMillis() < deadline) {
                    service.mLoadingEditorPartialLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            }
            if (service.mGeneratorStatus <= 0) {
                throw new PlayListGenerationException("Play list generation failed: " + service.mGeneratorErrorCode);
            }
            // onReady comes before the generator's last step, which hands its script items to the service (and saves
            // them): until then the service holds the previous project's items, which the save below would write
            while (service.mZeroGenerator.getState() != ZeroGeneratorImpl.STATE_STOP && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            final boolean isAnalysisMusicEnable = music != null && !ZeroTheme.isDefaultMusic(music);
            new ProjectSaveRunnable(this, isAnalysisMusicEnable, randomPath, editor, project).run();
            service.completeLoadBySql(intent, project);
        } catch (Exception e) {
            ApiService.LOG.log(Level.WARNING, "Cannot make the project " + projectPath, e);
            // only what this making moved aside goes back (not a .tmp left by an earlier making)
            if (movedAside) {
                HtcVideoEditorImpl.renameToEditorFile(projectPath);
            }
            service.completeRequest(intent, null, e, null, null, true);
        }
    }
}
