/*
 * Collects playback metrics for one video session and reports them when the session ends. A caller
 * sets the playlist, referer and file size, then calls begin. It routes player events through
 * playStart, pause, bufferBegin/bufferEnd and error, and finally calls end, which sends a summary
 * through PlayerManager and a series of MobclickAgent events. The started flag gates the event
 * methods, so events outside begin and end are ignored; the first-buffering timers are the
 * exception. Play and pause time are tracked as alternating spans, and each transition closes the
 * open span and adds its milliseconds to a running total.
 */
package com.cyvolio.kankan.player.data;

import android.content.Context;
import android.text.TextUtils;

import com.alnolia.logging.Log2;
import com.alnolia.phone.report.VideoPlayStat;
import com.alnolia.phone.player.PlayerManager;
import com.alnolia.phone.player.EpisodeItem2;
import com.alnolia.phone.player.PlayableItem;
import com.alnolia.phone.player.Playlist;
import com.alnolia.util.StringUtils2;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.kankan.player.config.PlayerSwitches;
import com.cyvolio.kankan.player.playerutils.PlaybackUtils;
import com.cyvolio.kankan.player.playerutils.PubnetUrlParser;

import java.util.HashMap;
import java.util.Map;

public class VideoStatistic {
    private Context context;

    /**
     * True between begin and end; buffering, play, pause and error events are dropped while it is
     * false.
     */
    private volatile boolean started = false;
    /**
     * -999 means no buffering span is open; bufferBegin stores the event type and bufferEnd
     * restores -999.
     */
    private int bufferType;
    private int playCount;
    private long playDuration;
    private boolean playing;
    private int pauseCount;
    private long pauseDuration;
    private int bufferInterruptCount;
    private long bufferInterruptDuration;
    private int bufferSeekCount;
    private long bufferSeekDuration;
    private int decoderType;
    private int videoRefer;
    private int streamType;
    private boolean errorOccurred;
    private int errorCode;

    private String referer;
    private int videoType;
    private int profile;
    private int movieId;
    private int subId;
    private Playlist player;
    /**
     * Start-time fields hold System.currentTimeMillis() of an open span, or 0 when none has
     * started; play and pause starts go back to 0 when their span closes.
     */
    private long beginTime;
    private long firstBufferingBeginTime;
    private long playStartTime;
    private long pauseStartTime;
    private long bufferSeekStartTime;
    private long bufferInterruptStartTime;
    /**
     * Milliseconds between firstBufferingBegin and firstBufferingEnd; end reports it once in
     * seconds and once in milliseconds.
     */
    private long firstBufferDuration;

    private String fileSize;

    public VideoStatistic(Context context) {
        this.context = context;
        this.started = false;
        this.bufferType = -999;
        this.decoderType = 0;
        this.videoRefer = 1;
        this.streamType = 1;
        this.errorOccurred = false;
    }

    public void setPlayer(Playlist p) {
        player = p;
    }

    public void setReferer(String r) {
        referer = r;
    }

    /**
     * A blank argument is stored as "0", which is the value end passes to VideoPlayStat.
     */
    public void setFileSize(String arg) {
        if (StringUtils2.isBlank(arg)) {
            fileSize = "0";
        } else {
            fileSize = arg;
        }
    }

    /**
     * Starts a session only if none is running, so a repeated call before end is ignored.
     * setPlayer must come first, because player.getCurrent() is called without a null check.
     */
    public void begin(long duration, boolean isSource, boolean isXunleiPlayer) {
        if (!started) {
            started = true;
            if (PlayerSwitches.enabled) {
                Log2.debug("KankanVideoStatistic >> onVideoStatisticBegin");
            }
            beginTime = System.currentTimeMillis();
            bufferInterruptCount = 0;
            bufferInterruptDuration = 0l;
            bufferInterruptStartTime = 0l;

            bufferSeekCount = 0;
            bufferSeekDuration = 0l;
            bufferSeekStartTime = 0l;

            bufferType = -999;

            playCount = 0;
            playDuration = 0l;
            playStartTime = 0l;

            pauseCount = 0;
            pauseDuration = 0l;
            pauseStartTime = 0l;
            playing = false;

            // With started true and playing false, this opens the first play span and sets
            // playCount to 1; pauseStartTime is 0, so no pause time is added.
            playStart();

            videoRefer = 1;
            // decoderType is 0 when the third flag is true and 1 otherwise; streamType is 1 for a
            // source stream and 2 otherwise.
            decoderType = isXunleiPlayer ? 0 : 1;
            streamType = isSource ? 1 : 2;
            errorOccurred = false;
            errorCode = 0;

            videoType = 0;
            profile = 0;
            movieId = 0;
            subId = 0;

            // Only an EpisodeItem2 supplies profile, list id and part id; for any other item they
            // stay 0.
            PlayableItem item = player.getCurrent();
            if (item != null && item instanceof EpisodeItem2) {
                profile = item.getPosition();
                movieId = ((EpisodeItem2) item).getListId();
                subId = ((EpisodeItem2) item).getPart().id;
                // An item whose list id is 0 uses its part id instead, so list 0 with part 57
                // gives movieId 57.
                if (movieId == 0)
                    movieId = subId;
            }

            // A video type is chosen only when a referer is set: repeat mode gives 1, shuffle
            // gives 2 and anything else gives 0. Referer "104" or "105" then overrides this with 3
            // or 4, and with no referer the type stays 0.
            if (!TextUtils.isEmpty(referer)) {
                if (player.isRepeating()) {
                    videoType = 1;
                } else if (player.isShuffling()) {
                    videoType = 2;
                } else {
                    videoType = 0;
                }
                if (referer.equals("104")) {
                    videoType = 3;
                } else if (referer.equals("105")) {
                    videoType = 4;
                }
            }

            // Builds a debug line from the item and its parsed stream URL; these locals shadow the
            // fields of the same names, and no field is changed. gcid, cid and size stay null or 0
            // when the URL does not parse.
            if (PlaybackUtils.isEpisodeItem(item)) {
                int profile = item.getPosition();
                int movid = ((EpisodeItem2) item).getListId();
                int subId = ((EpisodeItem2) item).getPart().id;
                String fileName = item.getTitle();
                String fileUrl = item.getStreamUrl();
                String gcid = null;
                String cid = null;
                long fileSize = 0;

                PubnetUrlParser.PubnetUrlInfo urlInfo = PubnetUrlParser.parsePubnetUrl(fileUrl);
                if (urlInfo != null) {
                    gcid = urlInfo.groupCode;
                    cid = urlInfo.fileHash;
                    fileSize = urlInfo.offset;
                }

                long firstBuffDuration = firstBufferDuration;

                // Turns codes into log labels: videoRefer 1 gives "kankan", streamType 1 gives "2"
                // and 2 gives "1", and decoderType 0 gives "xmp" while any other value gives
                // "sys".
                String strVideoRefer = (videoRefer == 1) ? "kankan" : "";
                String strStreamType = (streamType == 1) ? "2" : "1";
                String strDecodeType = (decoderType == 0) ? "xmp" : "sys";
                if (PlayerSwitches.enabled) {
                    Log2.debug("KankanVideoStatistic(哈勃统计:开始) >> profile,movId,subId,fileName,fileSize,fileDuration,gcid,cid,firstBufDuration,fileUrl,videoRefer,videoType,playerType = "
                            + profile
                            + "~"
                            + movid
                            + "~"
                            + subId
                            + "~"
                            + fileName
                            + "~"
                            + fileSize
                            + "~"
                            + duration
                            + "~"
                            + gcid
                            + "~"
                            + cid
                            + "~"
                            + firstBuffDuration
                            + "~"
                            + fileUrl
                            + "~"
                            + strVideoRefer
                            + "~"
                            + strStreamType + "~" + strDecodeType);
                }

            }

        }

    }

    /**
     * Closes the session only once. It adds the open play or pause span to its total, clears
     * started so a second call does nothing, and sends the reports. Like begin, it needs the
     * player to be set.
     */
    public void end() {
        if (started) {
            if (playing) {
                accumulatePlayDuration();
            } else {
                accumulatePauseDuration();
            }

            started = false;

            if (PlayerSwitches.enabled) {
                Log2.debug("KankanVideoStatistic >> onVideoStatisticEnd");
            }

            PlayableItem item = player.getCurrent();

            String referer = this.referer;
            int type = this.videoType;
            int profile = this.profile;
            int movid = this.movieId;
            int subId = this.subId;
            if (TextUtils.isEmpty(referer)) {
                referer = "";
            }
            // durations are reported in seconds, never negative
            long duration = (System.currentTimeMillis() - beginTime) / 1000;
            // Integer division truncates, so a begin at 1,000,000 ms and an end at 1,125,500 ms
            // give 125 seconds.
            if (duration < 0) {
                duration = 0;
            }
            // VideoPlayStat gets first-buffer time in whole seconds, so 2,750 ms becomes 2;
            // videoPlayFirstBufTime below sends the raw milliseconds.
            long firstBuffDuration = firstBufferDuration / 1000;
            if (firstBuffDuration < 0) {
                firstBuffDuration = 0;
            }
            int interCount = this.bufferInterruptCount;
            if (interCount < 0) {
                interCount = 0;
            }
            if (PlayerSwitches.enabled) {
                Log2.debug("KankanVideoStatistic >> referer,type,duration,buffduration,intercount,movieid,subid,profile = "
                        + referer + "-" + type + "-" + duration + "-" + firstBuffDuration + "-" + interCount + "-"
                        + movid + "-" + subId + "-" + profile);
            }

            try {
                Map<String, String> mobParam = null;
                // Item details go into the VideoPlayCount event only when a current item exists;
                // otherwise the event is sent with a null map. A null mobParam also decides what
                // the statistics event below contains.
                if (player != null && (item = player.getCurrent()) != null) {
                    mobParam = new HashMap<String, String>();
                    mobParam.put("movieId", "" + item.getMovieId());
                    mobParam.put("movieType", "" + item.getMovieType());
                    mobParam.put("movieName", item.getTitle());
                    mobParam.put("movieIndex", "" + item.getIndex());
                }

                MobclickAgent.onEvent(context, "VideoPlayCount", mobParam);

                // VideoPlayStat receives the seconds-based values above, plus the ids, type and
                // profile captured at begin and the stored file size.
                PlayerManager.getInstance().report(
                        new VideoPlayStat(context, referer, type, duration, firstBuffDuration, interCount, movid,
                                subId, profile, fileSize));

                // 哈勃统计
                int playCount = this.playCount;
                long playDuration = this.playDuration;

                int pauseCount = this.pauseCount;
                long pauseDuration = this.pauseDuration;

                // The interrupt count is read again here without the clamp applied above.
                int bufferInterruptCount = this.bufferInterruptCount;
                long bufferInterruptDuration = this.bufferInterruptDuration;

                int bufferSeekCount = this.bufferSeekCount;
                long bufferSeekDuration = this.bufferSeekDuration;

                int endStatus = errorOccurred ? 1 : 0;
                int errorCode = this.errorCode;

                if (PlayerSwitches.enabled) {
                    Log2.debug("KankanVideoStatistic(哈勃统计:结束) >> playCount,playDuration,pauseCount,pauseDuration,bufferInterruptCount,bufferInterruptDuration,bufferSeekCount,bufferSeekDuration,endStatus,errorCode = "
                            + playCount
                            + "~"
                            + playDuration
                            + "~"
                            + pauseCount
                            + "~"
                            + pauseDuration
                            + "~"
                            + bufferInterruptCount
                            + "~"
                            + bufferInterruptDuration
                            + "~"
                            + bufferSeekCount
                            + "~"
                            + bufferSeekDuration
                            + "~"
                            + endStatus
                            + "~"
                            + errorCode);
                }

                Map<String, String> statisticsParams = new HashMap<String, String>();
                // endStatus and errorCode are added only when a current item existed; with no
                // item, videoPlayStatistics is sent with an empty map.
                if (null != mobParam) {
                    statisticsParams.put("endStatus", endStatus + "");
                    statisticsParams.put("errorCode", errorCode + "");
                }

                MobclickAgent.onEvent(context, "videoPlayStatistics", statisticsParams);

                // Each counter and total goes out as its own value event with no attributes.
                MobclickAgent.onEventValue(context, "videoPlayStatCount", null, playCount);
                // Durations are sent as summed milliseconds narrowed by an int cast.
                MobclickAgent.onEventValue(context, "videoPlayStatPlayDuration", null, (int) playDuration);
                MobclickAgent.onEventValue(context, "videoPlayStatPauseCount", null, pauseCount);
                MobclickAgent.onEventValue(context, "videoPlayStatPauseDuration", null, (int) pauseDuration);
                MobclickAgent.onEventValue(context, "videoPlayStatBufInterruptCount", null, bufferInterruptCount);
                MobclickAgent.onEventValue(context, "videoPlayStatBufInterruptDuration", null, (int) bufferInterruptDuration);
                MobclickAgent.onEventValue(context, "videoPlayStatBufSeekCount", null, bufferSeekCount);
                MobclickAgent.onEventValue(context, "videoPlayStatBufSeekDuration", null, (int) bufferSeekDuration);

                MobclickAgent.onEventValue(context, "videoPlayFirstBufTime", null, (int) firstBufferDuration);
                // The guard avoids dividing by zero; for example, 3 interrupts totalling 4,500 ms
                // report an average of 1,500 ms.
                if (bufferInterruptCount > 0) {
                    MobclickAgent.onEventValue(context, "videoPlayAverageBufTime", null, (int) (bufferInterruptDuration / bufferInterruptCount));
                }

            } catch (Exception e) {
                // Any exception in the reporting calls is swallowed and logged only when
                // PlayerSwitches.enabled; started is already false, so the session counts as
                // closed.
                if (PlayerSwitches.enabled) {
                    Log2.debug("onVideoStatisticEnd >> e = " + e.toString());
                }
            }
        }
    }

    /**
     * Not gated by started, so first-buffer timing can run before begin; firstBufferingEnd
     * measures from the time stored here.
     */
    public void firstBufferingBegin() {
        firstBufferingBeginTime = System.currentTimeMillis();
        if (PlayerSwitches.enabled) {
            Log2.debug("KankanVideoStatistic >> onFirstBufferingBeginTime");
        }
    }

    public void firstBufferingEnd() {
        // Overwrites any earlier measurement; begin reads the result only for its log line, and
        // end reports it.
        firstBufferDuration = System.currentTimeMillis() - firstBufferingBeginTime;
        if (PlayerSwitches.enabled) {
            Log2.debug("KankanVideoStatistic >> onFirstBufferingDuration");
        }
    }

    /**
     * Type 0 is only logged. Type 1 opens a seek span and type 2 an interrupt span, and each is
     * counted right away, so a span that never reaches bufferEnd adds to the count but not to the
     * duration. Any other type is stored and logged but adds nothing at bufferEnd.
     */
    public void bufferBegin(int type) {
        if (started) {
            if (PlayerSwitches.enabled) {
                Log2.debug("KankanVideoStatistic >> onBufferBegin bufferType = " + type);
            }

            this.bufferType = type;
            switch (bufferType) {
                case 0:
                    if (PlayerSwitches.enabled) {
                        Log2.debug("KankanVideoStatistic >> onBufferBegin BUFFER_TYPE_FIRST");
                    }
                    break;
                case 1:
                    bufferSeekStartTime = System.currentTimeMillis();
                    ++bufferSeekCount;
                    if (PlayerSwitches.enabled) {
                        Log2.debug("KankanVideoStatistic >> onBufferBegin BUFFER_TYPE_SEEK mBufferSeekCount = " + bufferSeekCount);
                    }
                    break;
                case 2:
                    bufferInterruptStartTime = System.currentTimeMillis();
                    ++bufferInterruptCount;
                    if (PlayerSwitches.enabled) {
                        Log2.debug("KankanVideoStatistic >> onBufferBegin BUFFER_TYPE_INTERRUPT mBufferInterruptCount = " + bufferInterruptCount);
                    }
                    break;
                default:
                    if (PlayerSwitches.enabled) {
                        Log2.debug("KankanVideoStatistic >> onBufferBegin BUFFER_TYPE_DEFAULT");
                    }
                    break;
            }
        }

    }

    /**
     * Adds the elapsed time to the total for the type stored by bufferBegin, then resets the type
     * to -999 so an unmatched second call adds nothing.
     */
    public void bufferEnd() {
        if (started) {
            if (PlayerSwitches.enabled) {
                Log2.debug("KankanVideoStatistic >> onBufferEnd bufferType = " + bufferType);
            }

            switch (bufferType) {
                case 0:
                    if (PlayerSwitches.enabled) {
                        Log2.debug("KankanVideoStatistic >> onBufferEnd BUFFER_TYPE_FIRST");
                    }
                    break;
                case 1:
                    // A start of 0 means no seek span has opened since begin; zero or negative
                    // elapsed time is ignored.
                    if (bufferSeekStartTime > 0) {
                        long duration = System.currentTimeMillis() - bufferSeekStartTime;
                        if (duration > 0) {
                            bufferSeekDuration += duration;
                            if (PlayerSwitches.enabled) {
                                Log2.debug("KankanVideoStatistic >> onBufferEnd BUFFERING_TYPE_SEEK mBufferSeekDuration = " + bufferSeekDuration);
                            }
                        }
                    }
                    break;
                case 2:
                    // Same checks as the seek case, applied to the interrupt span and its total.
                    if (bufferInterruptStartTime > 0) {
                        long duration = System.currentTimeMillis() - bufferInterruptStartTime;
                        if (duration > 0) {
                            bufferInterruptDuration += duration;
                            if (PlayerSwitches.enabled) {
                                Log2.debug("KankanVideoStatistic >> onBufferEnd BUFFERING_TYPE_INTERRUPT mBufferInterruptDuration = " + bufferInterruptDuration);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            bufferType = -999;
        }
    }

    /**
     * Acts only while started and paused, so repeated calls count once. It opens a play span and
     * closes the pause span: a pause at 13,000 ms followed by play at 15,000 ms adds 2,000 ms to
     * pauseDuration.
     */
    public void playStart() {
        if (started) {
            if (!playing) {
                playing = true;
                ++playCount;
                playStartTime = System.currentTimeMillis();
                if (PlayerSwitches.enabled) {
                    Log2.debug("KankanVideoStatistic >> onPlayState");
                }

                accumulatePauseDuration();
            }
        }
    }

    /**
     * Mirrors playStart: it counts the pause, opens a pause span and closes the play span, so play
     * from 10,000 to 13,000 ms adds 3,000 ms to playDuration.
     */
    public void pause() {
        if (started) {
            if (playing) {
                playing = false;
                ++pauseCount;
                pauseStartTime = System.currentTimeMillis();
                if (PlayerSwitches.enabled) {
                    Log2.debug("KankanVideoStatistic >> onPauseState");
                }

                accumulatePlayDuration();
            }
        }
    }

    /**
     * Only the last code is kept, and any error makes end report endStatus 1.
     */
    public void error(int errorCode) {
        if (started) {
            if (PlayerSwitches.enabled) {
                Log2.debug("KankanVideoStatistic >> onError errorCode = " + errorCode);
            }

            errorOccurred = true;
            this.errorCode = errorCode;
        }
    }

    /**
     * Adds the open play span to playDuration and resets the start to 0 so the same span is never
     * added twice. A non-positive span, as when the clock moves back, is dropped but still closed.
     */
    private void accumulatePlayDuration() {
        if (playStartTime > 0) {
            long duration = System.currentTimeMillis() - playStartTime;
            if (duration > 0) {
                playDuration += duration;
                if (PlayerSwitches.enabled) {
                    Log2.debug("KankanVideoStatistic >> calcPauseDuration playDuration = " + playDuration);
                }
            }
            playStartTime = 0;
        }
    }

    /**
     * Works like accumulatePlayDuration for the pause span, and does nothing when no pause is
     * open, as on the first playStart called from begin.
     */
    private void accumulatePauseDuration() {
        if (pauseStartTime > 0) {
            long duration = System.currentTimeMillis() - pauseStartTime;
            if (duration > 0) {
                pauseDuration += duration;
                if (PlayerSwitches.enabled) {
                    Log2.debug("KankanVideoStatistic >> calcPauseDuration pauseDuration = " + pauseDuration);
                }
            }
            pauseStartTime = 0;
        }
    }
}
