/*
 * Groups the engine's shared error type, its node classification, and its timing-statistics
 * helpers. The four is* predicates classify an INode by pairing its MediaType with its NodeType.
 * addTimeInfo caps each TimeInfo list at ten entries. The two dump methods later read those lists
 * along with the counters of an AnalysisInfo, sort each list in place with TimeInfo.Comparator,
 * build text in a StringBuilder supplied by the caller, and write it to the Android log under the
 * tag VideoEngine. The literal 10 printed in every top header matches that cap.
 */
package com.htc.videoengine.common;

import android.os.SystemClock;
import android.util.Log;

import com.htc.videoengine.interfaces.IController.AnalysisInfo;
import com.htc.videoengine.interfaces.IController.AnalysisInfo.TimeInfo;
import com.htc.videoengine.interfaces.INode;

import java.util.ArrayList;
import java.util.Collections;

public class Common {
    /**
     * Keeps its own message and numeric code instead of passing them to Exception, so getMessage
     * is overridden to return the stored text, and the code shows up only through toString.
     */
    public static class CommonException extends Exception {
        private final int mErrorCode;
        private final String mMessage;

        public CommonException(String msg, int code) {
            mMessage = msg;
            mErrorCode = code;
        }

        public String getMessage() {
            return mMessage;
        }

        /**
         * Example: new CommonException("Encoding bit not support", -1) prints as Message: Encoding
         * bit not support, error code: -1.
         */
        public String toString() {
            return "Message: " + mMessage + ", error code: " + mErrorCode;
        }
    }

    /**
     * Role of a node in a graph; the is* predicates below combine it with MediaType.
     */
    public enum NodeType {
        Source, Transform, Output
    };

    public enum MediaType {
        Visual, Audio
    }

    /**
     * True only when the media type is Visual and the node type is Source; both getters are called
     * on node, so a null node throws NullPointerException.
     */
    public static boolean isVisualSource(INode node) {
        if (node.getMediaType() == MediaType.Visual && node.getNodeType() == NodeType.Source) {
            return true;
        }
        return false;
    }

    /**
     * Same pairing test, for Visual with Transform.
     */
    public static boolean isVisualTransform(INode node) {
        if (node.getMediaType() == MediaType.Visual && node.getNodeType() == NodeType.Transform) {
            return true;
        }
        return false;
    }

    /**
     * Same pairing test, for Audio with Source.
     */
    public static boolean isAudioSource(INode node) {
        if (node.getMediaType() == MediaType.Audio && node.getNodeType() == NodeType.Source) {
            return true;
        }
        return false;
    }

    /**
     * Same pairing test, for Audio with Transform.
     */
    public static boolean isAudioTransform(INode node) {
        if (node.getMediaType() == MediaType.Audio && node.getNodeType() == NodeType.Transform) {
            return true;
        }
        return false;
    }

    /**
     * Records one timing sample in a bounded list. Below ten entries the sample is appended; at
     * ten or more it can only replace an existing entry, so this method never makes the list
     * longer than ten.
     */
    public static void addTimeInfo(ArrayList<TimeInfo> list, long time, String name, long timecode) {
        if (list.size() >= 10) {
            // list is full: overwrite the first entry that took less time
            for (TimeInfo pi : list) {
                // The scan stops at the first smaller entry in list order, not at the smallest
                // one. For example, with times 5, 3, 1, ... and a new time of 4, the entry holding
                // 3 is overwritten and 1 stays.
                if (pi.mTime < time) {
                    pi.mName = name;
                    pi.mTimecode = timecode;
                    pi.mTime = time;
                    return;
                }
            }
            // No entry took less time than the new sample, so the sample is dropped and the list
            // is left unchanged.
            return;
        }

        SystemClock.elapsedRealtime();
        // Each sample gets its own TimeInfo object, so the full-list branch can later rewrite any
        // element in place without touching the others.
        TimeInfo pi = new TimeInfo();
        pi.mName = name;
        pi.mTimecode = timecode;
        pi.mTime = time;
        list.add(pi);

    }

    /**
     * Builds the visual part of the analysis report in sb and logs it. dumpMax adds the schedule,
     * pull, transform and run top lists; dumpNodeTimeInfo adds the prepare, seek and release lists
     * only when dumpMax is also true.
     */
    public static void dumpVisualAnalysisInfo(AnalysisInfo ai, StringBuilder sb, boolean dumpMax, boolean dumpNodeTimeInfo) {
        // Clearing first lets callers reuse one StringBuilder across dumps without mixing earlier
        // text into this report.
        sb.setLength(0);
        sb.append("[Analysis visual] ===================== VideoEngine analysis visual info =========================\n")
                .append("[Analysis visual]   Playback count: ")
                .append(ai.mPlaybackCount).append("\n");
        sb.append("[Analysis visual]   Visual info \n")
                .append("[Analysis visual]     Run count: ")
                .append(ai.mVisualRunCount).append("\n");
        sb.append("[Analysis visual]     Drop frame count: ")
                .append(ai.mVisualDropFrameCount).append("\n");
        sb.append("[Analysis visual]     Pull source count: ")
                .append(ai.mVisualPullCount).append("\n");
        // Percentages are computed in float; for example, 3 not-ready results out of 12 pulls
        // gives 25.0 %. A pull count of 0 puts NaN or Infinity in the text instead of throwing.
        sb.append("[Analysis visual]     Source not ready count: ")
                .append(ai.mVisualNotReadyCount)
                .append(" (")
                .append((float) ai.mVisualNotReadyCount
                        / ai.mVisualPullCount * 100)
                .append(" %)\n");
        // Delay and delayed counts are both taken as a share of the run count, not of the pull
        // count.
        sb.append("[Analysis visual]     Delay count: ")
                .append(ai.mVisualRunDelayCount)
                .append(" (")
                .append((float) ai.mVisualRunDelayCount
                        / ai.mVisualRunCount * 100)
                .append(" %)\n");
        sb.append("[Analysis visual]     Delayed count: ")
                .append(ai.mVisualRunDelayedCount)
                .append(" (")
                .append((float) ai.mVisualRunDelayedCount
                        / ai.mVisualRunCount * 100)
                .append(" %)\n");
        // Average is total run time divided by run count; for example, 500 over 20 runs prints
        // 25.0ms.
        sb.append("[Analysis visual]     Avg run time: ")
                .append((float) ai.mVisualTotalRunTime
                        / ai.mVisualRunCount)
                .append("ms\n");
        sb.append("[Analysis visual]     Min run time: ")
                .append(ai.mVisualMinRunTime
                        ).append("ms\n");
        sb.append("[Analysis visual]     Max run time: ")
                .append(ai.mVisualMaxRunTime).append("ms\n");
        sb.append("[Analysis visual]     Max schedule time: ")
                .append(ai.mVisualMaxScheduleTime
                        ).append("ms\n");
        sb.append("[Analysis visual]     Max source pull time: ")
                .append(ai.mVisualMaxSourcePullTime
                        ).append("ms\n");
        sb.append("[Analysis visual]     Max transform time: ")
                .append(ai.mVisualMaxTransformTime).append("ms\n");
        if (dumpMax == true) {
            sb.append("[Analysis visual]     Schedule top ")
                    .append(10)
                    .append(" info:\n");
            // Sorting reorders the list held by AnalysisInfo itself, so the caller keeps the
            // sorted order after the dump. The order follows TimeInfo.Comparator.
            Collections.sort(ai.mVisualScheduleInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mVisualScheduleInfo) {
                sb.append("[Analysis visual]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode)
                        .append("us\n");
            }
            sb.append("[Analysis visual]     Pull node top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mVisualMaxPullInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mVisualMaxPullInfo) {
                sb.append("[Analysis visual]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us, name: ")
                        .append(pi.mName)
                        .append("\n");
            }
            sb.append("[Analysis visual]     Transform node top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mVisualMaxTransformInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mVisualMaxTransformInfo) {
                sb.append("[Analysis visual]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us, name: ")
                        .append(pi.mName)
                        .append("\n");
            }
            sb.append("[Analysis visual]     Run top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mVisualMaxRunInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mVisualMaxRunInfo) {
                sb.append("[Analysis visual]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us\n");
            }
        }
        if (dumpNodeTimeInfo == true && dumpMax == true) {
            // The text built so far is logged and sb cleared before the node lists are added, so
            // with both flags set the report reaches the log as two separate messages.
            Log.i("VideoEngine", sb.toString());
            sb.setLength(0);
            sb.append("[Analysis visual]     Prepare top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mVisualPrepareInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mVisualPrepareInfo) {
                sb.append("[Analysis visual]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us, name: ")
                        .append(pi.mName)
                        .append("\n");
            }
            sb.append("[Analysis visual]     Seek top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mVisualSeekInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mVisualSeekInfo) {
                sb.append("[Analysis visual]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us, name: ")
                        .append(pi.mName)
                        .append("\n");
            }
            sb.append("[Analysis visual]     Release top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mVisualReleaseInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mVisualReleaseInfo) {
                sb.append("[Analysis visual]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us, name: ")
                        .append(pi.mName)
                        .append("\n");
            }
        }
        // The closing rule is appended and logged in every case, including when neither flag is
        // set and the report holds only the counters.
        sb.append("[Analysis visual] ==============================================================\n");
        Log.i("VideoEngine", sb.toString());
    }

    /**
     * Audio counterpart of dumpVisualAnalysisInfo with the same flag rules, but with no playback
     * count line and no delay or delayed counts.
     */
    public static void dumpAudioAnalysisInfo(AnalysisInfo ai, StringBuilder sb, boolean dumpMax, boolean dumpNodeTimeInfo) {
        sb.setLength(0);
        sb.append("[Analysis audio] ===================== VideoEngine analysis audio info =========================\n");
        sb.append("[Analysis audio]   Audio info \n")
                .append("[Analysis audio]     Run count: ")
                .append(ai.mAudioRunCount).append("\n");
        sb.append("[Analysis audio]     Drop frame count: ")
                .append(ai.mAudioDropFrameCount).append("\n");
        sb.append("[Analysis audio]     Pull source count: ")
                .append(ai.mAudioPullCount).append("\n");
        // Same float percentage as the visual report; a pull count of 0 prints NaN or Infinity.
        sb.append("[Analysis audio]     Source not ready count: ")
                .append(ai.mAudioNotReadyCount)
                .append(" (")
                .append((float) ai.mAudioNotReadyCount
                        / ai.mAudioPullCount * 100)
                .append(" %)\n");
        // Average over run count, printed with a space before ms, unlike the visual report.
        sb.append("[Analysis audio]     Avg run time: ")
                .append((float) ai.mAudioTotalRunTime
                        / ai.mAudioRunCount)
                .append(" ms\n");
        sb.append("[Analysis audio]     Min run time: ")
                .append(ai.mAudioMinRunTime)
                .append(" ms\n");
        sb.append("[Analysis audio]     Max run time: ")
                .append(ai.mAudioMaxRunTime)
                .append(" ms\n");
        sb.append("[Analysis audio]     Max schedule time: ")
                .append(ai.mAudioMaxScheduleTime)
                .append("ms\n");
        sb.append("[Analysis audio]     Max source pull time: ")
                .append(ai.mAudioMaxSourcePullTime)
                .append("ms\n");
        sb.append("[Analysis audio]     Max transform time: ")
                .append(ai.mAudioMaxTransformTime)
                .append("ms\n");
        if (dumpMax == true) {
            sb.append("[Analysis audio]     Schedule top ")
                    .append(10)
                    .append(" info:\n");
            // Sorted in place, as in the visual report.
            Collections.sort(ai.mAudioScheduleInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mAudioScheduleInfo) {
                sb.append("[Analysis audio]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode)
                        .append("us\n");
            }
            sb.append("[Analysis audio]     Pull node top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mAudioMaxPullInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mAudioMaxPullInfo) {
                sb.append("[Analysis audio]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us, name: ")
                        .append(pi.mName)
                        .append("\n");
            }
            sb.append("[Analysis audio]     Transform node top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mAudioMaxTransformInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mAudioMaxTransformInfo) {
                sb.append("[Analysis audio]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us, name: ")
                        .append(pi.mName)
                        .append("\n");
            }
            sb.append("[Analysis audio]     Run top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mAudioMaxRunInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mAudioMaxRunInfo) {
                sb.append("[Analysis audio]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us\n");
            }
        }
        if (dumpMax == true && dumpNodeTimeInfo == true) {
            // Splits the audio report into two log messages, as the visual one does.
            Log.i("VideoEngine", sb.toString());
            sb.setLength(0);
            sb.append("[Analysis audio]     Prepare top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mAudioPrepareInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mAudioPrepareInfo) {
                sb.append("[Analysis audio]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us, name: ")
                        .append(pi.mName)
                        .append("\n");
            }
            sb.append("[Analysis audio]     Seek top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mAudioSeekInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mAudioSeekInfo) {
                sb.append("[Analysis audio]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us, name: ")
                        .append(pi.mName)
                        .append("\n");
            }
            sb.append("[Analysis audio]     Release top ")
                    .append(10)
                    .append(" info:\n");
            Collections.sort(ai.mAudioReleaseInfo, TimeInfo.Comparator);
            for (TimeInfo pi : ai.mAudioReleaseInfo) {
                sb.append("[Analysis audio]          ").append(pi.mTime)
                        .append("ms, timecode: ")
                        .append(pi.mTimecode).append("us, name: ")
                        .append(pi.mName)
                        .append("\n");
            }
        }
        sb.append("[Analysis audio] ==============================================================\n");

        Log.i("VideoEngine", sb.toString());
    }
}
