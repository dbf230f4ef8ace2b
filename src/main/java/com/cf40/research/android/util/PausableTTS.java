/*
 * Reads text aloud through Android's TextToSpeech one sentence at a time, so playback can be
 * paused, resumed, stopped or started again at a percentage. play or playFromProgress splits the
 * text into sentences. speakNextSentence then speaks the sentence at currentSentenceIndex and
 * posts a step on the main-thread handler. After a delay estimated from that sentence's
 * characters, the step moves the index on and speaks the next one, until completePlayback runs
 * past the last. The isSpeaking and isPaused flags, shared by the public calls and the posted
 * steps, decide whether a step still advances. Only one text is tracked at a time, keyed by its
 * id, and pause, resume and stop ignore any other id.
 */
package com.cf40.research.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 可暂停/恢复的文本转语音工具类
 * 支持长文本分句、可暂停恢复、播放进度回调
 */
public class PausableTTS {
    private static final String TAG = "PausableTTS";
    
    private TextToSpeech textToSpeech;
    /**
     * Set only from the asynchronous onInit callback, so play and playFromProgress refuse all
     * input until the engine has reported success.
     */
    private boolean isInitialized = false;
    /**
     * isPaused is only set while isSpeaking is true, and it stops a step that is already posted
     * from advancing the index.
     */
    private boolean isPaused = false;
    private boolean isSpeaking = false;
    private TTSPlaybackListener playbackListener;
    /**
     * Bound to the main looper, so each timed step, and the listener calls it makes, run on the
     * main thread whatever thread started playback.
     */
    private Handler handler;
    
    // 当前播放的文本和分句
    private String currentId;
    private List<String> currentSentences;
    /**
     * Index of the sentence being spoken; after completion it equals the list size, which makes
     * getProgress report 100.
     */
    private int currentSentenceIndex = 0;
    
    /**
     * Progress arguments are whole percentages from getProgress, except in the start calls, which
     * pass 0 or the caller's requested progress.
     */
    public interface TTSPlaybackListener {
        void onPlayStart(String id, String text);
        void onPlayProgress(String id, int progress, int currentSentence, int totalSentences);
        void onPlayPaused(String id, int progress, String currentSentence);
        void onPlayResumed(String id, int progress);
        void onPlayComplete(String id);
        void onPlayStopped(String id);
        void onPlayError(String id, String error);
    }
    
    public PausableTTS(Context context) {
        this.handler = new Handler(Looper.getMainLooper());
        initTextToSpeech(context);
    }
    
    /**
     * 初始化TextToSpeech
     */
    private void initTextToSpeech(Context context) {
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // 设置语言为中文，如果中文不可用则使用英文
                    int result = textToSpeech.setLanguage(Locale.CHINA);
                    // Either failure code means the Chinese voice cannot be used, so US English is
                    // set instead.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        textToSpeech.setLanguage(Locale.US);
                        Log.w(TAG, "Chinese not supported, fallback to English");
                    }
                    
                    isInitialized = true;
                    Log.i(TAG, "TTS initialized successfully");
                } else {
                    isInitialized = false;
                    Log.e(TAG, "TTS initialization failed");
                }
            }
        });
    }
    
    /**
     * 开始播放文本
     */
    public void play(String id, String text) {
        // Unlike playFromProgress, a refusal here is reported to the listener.
        if (!isInitialized || text == null || text.isEmpty()) {
            if (playbackListener != null) {
                playbackListener.onPlayError(id, "TTS not initialized or text is empty");
            }
            return;
        }
        
        // 保存当前播放信息
        this.currentId = id;
        // Replaces any text already playing; speakNextSentence clears that text's pending step
        // before posting one for the new text.
        this.currentSentences = splitIntoSentences(text);
        this.currentSentenceIndex = 0;
        this.isPaused = false;
        this.isSpeaking = true;
        
        Log.d(TAG, "Start playing text, id: " + id + ", sentences: " + currentSentences.size());
        
        if (playbackListener != null) {
            playbackListener.onPlayStart(id, text);
            playbackListener.onPlayProgress(id, 0, 0, currentSentences.size());
        }
        
        // 开始播放第一句
        speakNextSentence();
    }
    
    /**
     * 恢复播放
     */
    public void resume(String id) {
        // id must not be null, since equals is called on it; a call for another id, or when not
        // paused, does nothing.
        if (!isSpeaking || !isPaused || !id.equals(currentId)) {
            return;
        }
        
        // The paused sentence is spoken again from its start, not from the point where speech was
        // cut off.
        isPaused = false;
        Log.d(TAG, "Resume playing, id: " + id);
        
        // 继续播放当前句子
        if (currentSentenceIndex < currentSentences.size()) {
            // Speaks the current sentence and schedules the next step, so playback goes on to the end.
            speakNextSentence();
            if (playbackListener != null) {
                playbackListener.onPlayResumed(id, getProgress());
            }
        }
    }
    
    /**
     * 暂停播放
     */
    public void pause(String id) {
        if (!isSpeaking || isPaused || !id.equals(currentId)) {
            return;
        }
        
        // The flag is set before the engine stops, so the step already posted does nothing when it
        // fires and the index stays on the interrupted sentence.
        isPaused = true;
        textToSpeech.stop();
        
        Log.d(TAG, "Pause playing, id: " + id + ", progress: " + getProgress());
        
        if (playbackListener != null) {
            String currentSentence = getCurrentSentence();
            playbackListener.onPlayPaused(id, getProgress(), currentSentence);
        }
    }
    
    /**
     * 停止播放
     */
    public void stop(String id) {
        if (!isSpeaking || !id.equals(currentId)) {
            return;
        }
        
        // The engine is silenced, and the handler cleanup below drops the pending step, so no
        // later sentence is spoken.
        textToSpeech.stop();
        isSpeaking = false;
        isPaused = false;
        // The sentence list and id are kept, so after stop getCurrentSentence returns the first
        // sentence.
        currentSentenceIndex = 0;
        
        // 清理Handler
        handler.removeCallbacksAndMessages(null);
        
        Log.d(TAG, "Stop playing, id: " + id);
        
        if (playbackListener != null) {
            playbackListener.onPlayStopped(id);
        }
    }
    
    /**
     * 从指定进度开始播放
     */
    public void playFromProgress(String id, String text, int progress) {
        // Returns without telling the listener when the engine is not initialized or the text is
        // empty.
        if (!isInitialized || text == null || text.isEmpty()) {
            return;
        }
        
        this.currentId = id;
        this.currentSentences = splitIntoSentences(text);
        
        int totalSentences = currentSentences.size();
        // Rounds up, so the progress getProgress gave at a sentence picks that sentence again; with
        // 3 sentences, 33 gives index 1. The cap keeps progress 100 inside the list, giving index 2.
        this.currentSentenceIndex = Math.min((totalSentences * progress + 99) / 100, totalSentences - 1);
        this.isPaused = false;
        this.isSpeaking = true;
        
        Log.d(TAG, "Play from progress, id: " + id + ", progress: " + progress + ", sentenceIndex: " + currentSentenceIndex);
        
        if (playbackListener != null) {
            playbackListener.onPlayStart(id, text);
            // The listener gets the requested progress, not getProgress for the chosen index; with
            // 3 sentences, 50 picks index 2, for which getProgress would give 66.
            playbackListener.onPlayProgress(id, progress, currentSentenceIndex, totalSentences);
        }
        
        speakNextSentence();
    }
    
    /**
     * 获取当前播放进度（百分比）
     */
    public int getProgress() {
        if (currentSentences == null || currentSentences.isEmpty()) {
            return 0;
        }
        // Truncates toward zero: with 3 sentences, index 1 gives 33 and index 2 gives 66, and
        // after completion the index equals the size, which gives 100.
        return (int) ((float) currentSentenceIndex / currentSentences.size() * 100);
    }
    
    /**
     * 获取当前播放的句子
     */
    public String getCurrentSentence() {
        // Returns an empty string before the first play and after the last sentence.
        if (currentSentences == null || currentSentenceIndex >= currentSentences.size()) {
            return "";
        }
        return currentSentences.get(currentSentenceIndex);
    }
    
    /**
     * 获取当前播放的ID
     */
    public String getCurrentId() {
        return currentId;
    }
    
    /**
     * 检查是否正在播放
     */
    public boolean isPlaying(String id) {
        // id must not be null here or in the two checks below, since equals is called on it.
        return isSpeaking && !isPaused && id.equals(currentId);
    }
    
    /**
     * 检查是否已暂停
     */
    public boolean isPaused(String id) {
        return isSpeaking && isPaused && id.equals(currentId);
    }
    
    /**
     * 检查是否处于播放或暂停状态
     */
    public boolean isProcessing(String id) {
        return isSpeaking && id.equals(currentId);
    }
    
    /**
     * 分句
     */
    private List<String> splitIntoSentences(String text) {
        List<String> sentences = new ArrayList<>();
        
        // 使用标点符号分句
        String[] parts = text.split("(?<=[。！？；.!?;])");
        
        for (String part : parts) {
            // Trimming removes the whitespace between sentences, and pieces left empty are
            // skipped.
            part = part.trim();
            if (!part.isEmpty()) {
                sentences.add(part);
            }
        }
        
        // 如果没有分句标点（只有一句），使用按长度分割
        if (sentences.size() <= 1) {
            // Text with no sentence marks comes back as one part, so it is cut into chunks instead.
            sentences = splitByLength(text, 30); // 每30个字符一句
        }
        
        return sentences;
    }
    
    /**
     * 按长度分割文本
     */
    private List<String> splitByLength(String text, int maxLength) {
        List<String> sentences = new ArrayList<>();
        int start = 0;
        
        // Each pass cuts one chunk of at most maxLength characters; end is always past start, so
        // the loop ends.
        while (start < text.length()) {
            int end = Math.min(start + maxLength, text.length());
            
            // 尝试在空格或标点处分割
            if (end < text.length()) {
                // Walks back from the cut point to just after the nearest space, comma or full
                // stop, exclamation or question mark in the window; with none, the chunk is cut at
                // exactly maxLength. Example: maxLength 30 and a space at index 24 give end 25.
                int spaceIndex = end;
                while (spaceIndex > start && !isWordBoundary(text.charAt(spaceIndex - 1))) {
                    spaceIndex--;
                }
                if (spaceIndex > start) {
                    end = spaceIndex;
                }
            }
            
            // Each chunk is trimmed, so the space it was cut after is not spoken.
            sentences.add(text.substring(start, end).trim());
            start = end;
        }
        
        return sentences;
    }
    
    /**
     * 播放当前句子
     */
    private void speakCurrentSentence() {
        if (currentSentenceIndex >= currentSentences.size()) {
            completePlayback();
            return;
        }
        
        String sentence = currentSentences.get(currentSentenceIndex);
        speakSentence(sentence, currentSentenceIndex);
    }
    
    /**
     * 播放下一句
     */
    private void speakNextSentence() {
        // The last step's index increment reaches this check, so running off the end of the list
        // is what completes playback.
        if (currentSentenceIndex >= currentSentences.size()) {
            completePlayback();
            return;
        }
        
        String sentence = currentSentences.get(currentSentenceIndex);
        speakSentence(sentence, currentSentenceIndex);
        
        // 计算延迟（根据句子长度）
        long delay = calculateDelay(sentence);
        
        // 延迟播放下一句; a step still pending from before a pause or a restart must not advance this one
        handler.removeCallbacksAndMessages(null);
        // Advancing is timed by this estimate, not by the engine finishing: longer speech is cut
        // off by the next speak, and a sentence with no letters or digits gets 0 ms, so its step
        // runs at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flags are read when the step fires, so a pause or stop made in between
                // leaves the index where it was.
                if (!isPaused && isSpeaking) {
                    currentSentenceIndex++;
                    
                    if (playbackListener != null) {
                        int progress = getProgress();
                        playbackListener.onPlayProgress(currentId, progress, currentSentenceIndex, currentSentences.size());
                    }
                    
                    speakNextSentence();
                }
            }
        }, delay);
    }
    
    /**
     * 播放单句
     */
    private void speakSentence(String sentence, int index) {
        if (textToSpeech == null) {
            return;
        }
        
        // stop together with QUEUE_FLUSH drops anything still being spoken or queued, so only one
        // sentence sounds at a time; the utterance id carries the sentence index.
        textToSpeech.stop();
        textToSpeech.speak(sentence, TextToSpeech.QUEUE_FLUSH, null, "sentence_" + index);
    }
    
    /**
     * 计算句子播放延迟
     */
    private long calculateDelay(String sentence) {
        // 根据句子长度计算延迟，中文每字约200ms，英文每字母约100ms
        char[] chars = sentence.toCharArray();
        int chineseCount = 0;
        int englishCount = 0;
        
        for (char c : chars) {
            // Only the CJK unified ideograph block counts as Chinese; other CJK characters fall
            // through to isLetterOrDigit at 100 ms.
            if ((c >= 0x4E00 && c <= 0x9FFF)) { // 中文字符范围
                chineseCount++;
            } else if (Character.isLetterOrDigit(c)) { // 英文字母、数字及其他文字
                englishCount++;
            }
        }
        
        // CJK unified ideographs (0x4E00-0x9FFF) count 200 ms, other letters and digits 100 ms;
        // spaces and punctuation add nothing. Example: "你好ab" gives 2*200 + 2*100 = 600 ms.
        return chineseCount * 200L + englishCount * 100L;
    }
    
    /**
     * 完成播放
     */
    private void completePlayback() {
        // currentId and the sentence list are kept, so getProgress reports 100 afterwards, and a
        // later stop does nothing because isSpeaking is false.
        isSpeaking = false;
        isPaused = false;
        
        Log.d(TAG, "Playback complete, id: " + currentId);
        
        if (playbackListener != null) {
            playbackListener.onPlayComplete(currentId);
        }
    }
    
    /**
     * 是否是单词边界
     */
    private boolean isWordBoundary(char c) {
        // Unlike the marks in splitIntoSentences, semicolons are not boundaries here.
        return c == ' ' || c == ',' || c == '，' || c == '.' || c == '。' || 
               c == '!' || c == '！' || c == '?' || c == '？';
    }
    
    /**
     * 设置播放监听器
     */
    public void setPlaybackListener(TTSPlaybackListener listener) {
        this.playbackListener = listener;
    }
    
    /**
     * 释放资源
     */
    public void shutdown() {
        // When something is playing, stop clears the pending step and tells the listener before
        // the engine is released.
        stop(currentId);
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
    }
}
