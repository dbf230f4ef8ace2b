/*
 * Keeps one process-wide text-to-speech player and a map of per-id play records, so a page can
 * play, pause, resume and stop several texts by id. handlePlayCommand is the entry point: it stops
 * any other id still being spoken, then dispatches on the command string. The PausableTTS listener
 * set in the constructor keeps the map in step with playback events and forwards them to the
 * optional PlaybackEventListener as state strings. shutdown releases the player and clears the
 * singleton, so the next getInstance builds a new one.
 */
package com.cf40.research.android.manager;

import android.content.Context;
import android.util.Log;

import com.cf40.research.android.bean.PlayModel;
import com.cf40.research.android.util.PausableTTS;

import java.util.HashMap;
import java.util.Map;

public class AudioPlayManager {
    private static final String TAG = "AudioPlayManager";

    // 单例实例
    private static AudioPlayManager instance;

    // TTS 实例
    private PausableTTS pausableTTS;

    // 播放状态映射表 id -> PlayModel
    private Map<String, PlayModel> playMap = new HashMap<>();

    // 播放事件监听器
    private PlaybackEventListener eventListener;

    /**
     * State strings sent are "playing", "paused", "stopped" and "completed"; completion reports
     * progress 100.
     */
    public interface PlaybackEventListener {
        void onPlayStateChanged(String id, String state, int progress);
        void onPlayProgressUpdate(String id, int progress);
        void onPlayError(String id, String error);
    }

    // 私有构造函数，单例模式
    private AudioPlayManager(Context context) {
        pausableTTS = new PausableTTS(context);
        pausableTTS.setPlaybackListener(new PausableTTS.TTSPlaybackListener() {
            @Override
            public void onPlayStart(String id, String text) {
                Log.d(TAG, "onPlayStart: " + id);
                // In the paly field "1" marks playing and "0" paused; a start resets progress to
                // "0".
                updatePlayMap(id, "1", text, "0");
                notifyStateChanged(id, "playing", 0);
            }

            @Override
            public void onPlayPaused(String id, int currentProgress, String text) {
                Log.d(TAG, "onPlayPaused: " + id + ", progress: " + currentProgress);
                // Text comes from the existing record, not the callback's text argument; a missing
                // record gives "".
                updatePlayMap(id, "0", getCurrentText(id), String.valueOf(currentProgress));
                notifyStateChanged(id, "paused", currentProgress);
            }

            @Override
            public void onPlayResumed(String id, int currentProgress) {
                Log.d(TAG, "onPlayResumed: " + id);
                updatePlayMap(id, "1", getCurrentText(id), String.valueOf(currentProgress));
                notifyStateChanged(id, "playing", currentProgress);
            }

            @Override
            public void onPlayStopped(String id) {
                Log.d(TAG, "onPlayStopped: " + id);
                // Stopped and completed records are removed, so the next play for that id starts
                // over with the text then supplied.
                playMap.remove(id);
                notifyStateChanged(id, "stopped", 0);
            }

            @Override
            public void onPlayComplete(String id) {
                Log.d(TAG, "onPlayComplete: " + id);
                playMap.remove(id);
                notifyStateChanged(id, "completed", 100);
            }

            @Override
            public void onPlayProgress(String id, int currentProgress, int total, int start) {
                Log.d(TAG, "onPlayProgress: " + id + ", progress: " + currentProgress);
                updatePlayMap(id, "1", getCurrentText(id), String.valueOf(currentProgress));
                if (eventListener != null) {
                    eventListener.onPlayProgressUpdate(id, currentProgress);
                }
            }

            @Override
            public void onPlayError(String id, String errorCode) {
                Log.e(TAG, "onPlayError: " + id + ", error: " + errorCode);
                // An error drops the record and goes only to onPlayError, with no state-change
                // event.
                playMap.remove(id);
                if (eventListener != null) {
                    eventListener.onPlayError(id, errorCode);
                }
            }
        });
    }

    // 获取单例实例
    public static synchronized AudioPlayManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the singleton does not keep an activity alive.
            instance = new AudioPlayManager(context.getApplicationContext());
        }
        return instance;
    }

    public void handlePlayCommand(String uniqueId, String text, String command) {
        Log.d(TAG, "handlePlayCommand - id: " + uniqueId + ", command: " + command);

        String currentId = pausableTTS.getCurrentId();

        // Only one id speaks at a time: any command for a different id, even pause or stop, ends
        // speech of the current one.
        if (currentId != null && !currentId.equals(uniqueId)) {
            if (pausableTTS.isProcessing(currentId)) {
                pausableTTS.stop(currentId);
            }
        }

        // command must not be null, since a switch on a null String throws NullPointerException.
        switch (command) {
            case "1":
                handlePlay(uniqueId, text);
                break;

            case "0":
                handlePause(uniqueId);
                break;

            case "-1":
                handleStop(uniqueId);
                break;

            default:
                Log.w(TAG, "Unknown play command: " + command);
        }
    }

    private void handlePlay(String uniqueId, String newText) {
        // 1. 检查播放状态映射表
        PlayModel playModel = playMap.get(uniqueId);

        if (playModel != null) {
            String paly = playModel.paly;
            String hasReadProgressStr = playModel.hasReadProgress;

            // A paused record resumes from its saved progress; e.g. paly "0" and progress "35"
            // call playFromProgress with 35, while an unparsable progress falls back to 0 and
            // replays from the start.
            if ("0".equals(paly)) {
                // 暂停状态，恢复播放
                int hasReadProgress = 0;
                try {
                    hasReadProgress = Integer.parseInt(hasReadProgressStr);
                } catch (NumberFormatException e) {
                    hasReadProgress = 0;
                }

                // Whenever a record exists, the newText argument is ignored and the stored text is
                // spoken.
                if (hasReadProgress > 0) {
                    pausableTTS.playFromProgress(uniqueId, playModel.text, hasReadProgress);
                } else {
                    pausableTTS.play(uniqueId, playModel.text);
                }
            } else {
                // 其他状态，直接播放
                pausableTTS.play(uniqueId, playModel.text);
            }
        } else {
            // 2. 播放映射表不存在，创建新记录
            PlayModel newPlayModel = new PlayModel();
            // First play for an id records it as playing at progress 0 before speech starts.
            newPlayModel.id = uniqueId;
            newPlayModel.text = newText;
            newPlayModel.paly = "1";
            newPlayModel.hasReadProgress = "0";
            playMap.put(uniqueId, newPlayModel);
            pausableTTS.play(uniqueId, newText);
        }
    }

    /**
     * When the id is not being spoken, only the record flips to "0" and listeners hear its saved
     * progress, so a later play resumes from there.
     */
    private void handlePause(String uniqueId) {
        // 1. 检查当前播放状态
        if (pausableTTS.isProcessing(uniqueId)) {
            // 当前正在播放，执行暂停
            pausableTTS.pause(uniqueId);
        } else {
            // 2. 当前未在播放，更新映射表中的状态为暂停
            PlayModel playModel = playMap.get(uniqueId);
            if (playModel != null) {
                playModel.paly = "0";
                playMap.put(uniqueId, playModel);
                notifyStateChanged(uniqueId, "paused", getProgressFromModel(playModel));
            }
        }
    }

    /**
     * The record is removed here directly, so the next play starts fresh with the supplied text
     * whether or not a stop event follows.
     */
    private void handleStop(String uniqueId) {
        pausableTTS.stop(uniqueId);
        playMap.remove(uniqueId);
    }

    /**
     * Creates the record if missing and overwrites all three fields each time.
     */
    private void updatePlayMap(String uniqueId, String paly, String text, String hasReadProgress) {
        PlayModel playModel = playMap.get(uniqueId);
        if (playModel == null) {
            playModel = new PlayModel();
            playModel.id = uniqueId;
        }
        playModel.paly = paly;
        playModel.text = text;
        playModel.hasReadProgress = hasReadProgress;
        playMap.put(uniqueId, playModel);

        Log.d(TAG, "updatePlayMap - id: " + uniqueId + ", state: " + paly + ", progress: " + hasReadProgress);
    }

    private String getCurrentText(String uniqueId) {
        PlayModel model = playMap.get(uniqueId);
        return model != null ? model.text : "";
    }

    /**
     * A missing record, null progress or non-numeric progress all yield 0.
     */
    private int getProgressFromModel(PlayModel model) {
        if (model == null || model.hasReadProgress == null) {
            return 0;
        }
        try {
            return Integer.parseInt(model.hasReadProgress);
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    private void notifyStateChanged(String id, String state, int progress) {
        if (eventListener != null) {
            eventListener.onPlayStateChanged(id, state, progress);
        }
    }

    public PlayModel getPlayState(String uniqueId) {
        return playMap.get(uniqueId);
    }

    public Map<String, PlayModel> getAllPlayStates() {
        // Copies the mappings only; the PlayModel objects are the same ones the manager keeps
        // updating.
        return new HashMap<>(playMap);
    }

    /**
     * The map is cleared before stopping, so any state the stop triggers starts from an empty map.
     */
    public void clearAll() {
        playMap.clear();
        if (pausableTTS.getCurrentId() != null) {
            pausableTTS.stop(pausableTTS.getCurrentId());
        }
    }

    public void setEventListener(PlaybackEventListener listener) {
        this.eventListener = listener;
    }

    public void shutdown() {
        if (pausableTTS != null) {
            pausableTTS.shutdown();
        }
        playMap.clear();
        // Clearing the singleton makes the next getInstance build a new player.
        instance = null;
    }
}
