/*
 * Turns a JSON script, an array of objects each with a timestamp and optional effect, transition,
 * source and mpov arrays, into ScriptItem objects, then groups those items into timed
 * MediaSegments. The parse methods fill mItems, which parseMediaSegmentList then reads, so items
 * must be loaded first, either by parsing or through the constructor or setter. In the segment
 * pass, transition type bit 0 marks a cut. Each cut timestamp ends one segment and starts the
 * next. Effect and dual pairs can stretch a segment or make segments overlap.
 */
package com.htc.zeroediting.script.control;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.zeroediting.script.component.Effect;
import com.htc.zeroediting.script.component.MediaSource;
import com.htc.zeroediting.script.component.MpovCommand;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.script.component.Transition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ScriptParser {

	private static final String TAG = "ScriptParser";

	/**
	 * Used by none of the methods shown here.
	 */
	private Context mContext;
	/**
	 * Shared item list: parse appends to it, and every segment and lookup method indexes into it.
	 */
	private ArrayList<ScriptItem> mItems;
	/**
	 * Segments are only ever appended here and never cleared, so calling parseMediaSegmentList
	 * twice adds a second copy of the segments.
	 */
	private ArrayList<MediaSegment> mSegments;

	public ScriptParser(Context context)
	{
		mContext = context;
		mItems = new ArrayList<ScriptItem>();
		mSegments = new ArrayList<MediaSegment>();
	}

	/**
	 * Precondition: items must really be an ArrayList, or the cast below throws
	 * ClassCastException.
	 */
	public ScriptParser(Context context, List<ScriptItem> items)
	{
		mContext = context;
		mSegments = new ArrayList<MediaSegment>();
		mItems = (ArrayList<ScriptItem>) items;
	}
	
	/**
	 * Returns null for an index past the end, but a negative index still throws.
	 */
	public ScriptItem getScriptItem(int index){
		return (index > mItems.size() - 1) ? null : mItems.get(index);
	}

	/**
	 * Appends to mItems without clearing it, giving each new item its position in this JSON array
	 * as its index. Throws if the root is not an array, any element is not an object, or any block
	 * breaks the size and range rules. Builds segments before it returns.
	 */
	public List<ScriptItem> parse(InputStream in) throws ScriptParserException {
		JsonParser parser = new JsonParser();

		try {

			JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(in, MediaAggregatorUtils.getDefaultEncoding())));
			JsonElement root = parser.parse(reader);
			JsonArray items = root.getAsJsonArray();

			for (int i=0; i < items.size(); i++) {
				JsonObject values = items.get(i).getAsJsonObject();

				ScriptItem currentItem = new ScriptItem(i);

				// Every item must carry a timestamp, because the segment pass orders and measures
				// everything by it.
				long ts = values.get("timestamp").getAsLong();
				currentItem.setTimeStamp(ts);

				// effect
				Effect effect = new Effect();
				JsonElement effectEle = values.get("effect");
				if (effectEle != null) {
					if (effectEle.isJsonArray() == false)
						throw new ScriptParserException("Timestamp:" + ts + ", Invalid effect, not a json array");

					JsonArray par = effectEle.getAsJsonArray();
					int paramCount = par.size();

					// Effect array layouts: [type], [type, duration], or [type, duration,
					// startRatio, endRatio, x1, y1, x2, y2].
					if (paramCount != 1 && paramCount != 2 && paramCount != 8)
						throw new ScriptParserException("Timestamp:" + ts + ", Number of effect arguments incorrect, should be 1,2,or 8");

					effect.mType = par.get(0).getAsInt();
					if (paramCount >= 2)
						effect.mDuration = par.get(1).getAsInt();

					if (paramCount == 8) {
						effect.mStartRatio = par.get(2).getAsFloat();
						effect.mEndRatio = par.get(3).getAsFloat();
						effect.x1 = par.get(4).getAsInt();
						effect.y1 = par.get(5).getAsInt();
						effect.x2 = par.get(6).getAsInt();
						effect.y2 = par.get(7).getAsInt();
					}
					currentItem.setEffect(effect);
				} else {
					// When a block is missing, the item still gets a default object, so later code
					// never sees a null effect, transition, source or mpov.
					currentItem.setEffect(effect);
				}

				// transition
				Transition transition = new Transition();
				JsonElement transtionEle = values.get("transition");
				if (transtionEle != null) {
					if (transtionEle.isJsonArray() == false)
						throw new ScriptParserException("Timestamp:" + ts + ", Invalid transition, not a json array");

					JsonArray par = transtionEle.getAsJsonArray();
					int paramCount = par.size();

					// Transition layout: [type] or [type, inDuration, outDuration].
					if (paramCount != 1 && paramCount != 3)
						throw new ScriptParserException("Timestamp:" + ts + ", Number of transition arguments incorrect, should be 1 or 3");

					transition.mType = par.get(0).getAsInt();
					if (paramCount == 3) {
						transition.mInDuration = par.get(1).getAsInt();
						transition.mOutDuration = par.get(2).getAsInt();
					}

					currentItem.setTransition(transition);
				} else {
					currentItem.setTransition(transition);
				}

				// mediaSource
				MediaSource source = new MediaSource();
				JsonElement sourceEle = values.get("source");
				if (sourceEle != null) {
					// The transition is parsed first because a source is only allowed on an item
					// whose transition type has bit 0 set. For example, type 3 passes and type 2
					// throws.
					if ((transition.mType & 1) != 1)
						throw new ScriptParserException("Timestamp:" + ts + ", Source can only be applied to transition cut");

					if (sourceEle.isJsonArray() == false)
						throw new ScriptParserException("Timestamp:" + ts + ", Invalid source, not a json array");
					
					JsonArray par = sourceEle.getAsJsonArray();
					int paramCount = par.size();

					// Source layout: [type] or [type, importance], with importance from 0 to 10
					// inclusive.
					if (paramCount != 1 && paramCount != 2)
						throw new ScriptParserException("Timestamp:" + ts + ", Number of source arguments incorrect, should be 1 or 2");

					source.mType = par.get(0).getAsInt();
					if (paramCount == 2) {
						int importance = par.get(1).getAsInt();
						if (importance < 0 || importance > 10){
							throw new ScriptParserException("Timestamp:" + ts + ", Importance exceeds the limit, should be 0~10");
						}
						source.mImportance = importance;
					}
					currentItem.setMediaSource(source);
				} else {
					currentItem.setMediaSource(source);
				}

				// mpov
				MpovCommand mpov = new MpovCommand();
				JsonElement mpovEle = values.get("mpov");
				if (mpovEle != null) {
					if (mpovEle.isJsonArray() == false)
						throw new ScriptParserException("Timestamp:" + ts + ", Invalid mpov, not a json array");
					
					JsonArray par = mpovEle.getAsJsonArray();
					int paramCount = par.size();

					// Valid mpov array sizes are 1, 2, 3 and 7; any other size, including 0, is
					// rejected.
					switch (paramCount) {
					case 1:
						mpov.mType = par.get(0).getAsInt();
						break;
					case 2:
						mpov.mType = par.get(0).getAsInt();
						mpov.mPar0 = par.get(1).getAsInt();
						break;
					case 3:
						mpov.mType = par.get(0).getAsInt();
						mpov.mPar0 = par.get(1).getAsInt();
						mpov.mPar1 = par.get(2).getAsInt();
						break;
					case 7:
						mpov.mType = par.get(0).getAsInt();
						mpov.mPar0 = par.get(1).getAsInt();
						mpov.mPar1 = par.get(2).getAsInt();
						mpov.mPar2 = par.get(3).getAsInt();
						mpov.mPar3 = par.get(4).getAsInt();
						mpov.mPar4 = par.get(5).getAsInt();
						mpov.mPar5 = par.get(6).getAsInt();
						break;
					default:
						throw new ScriptParserException("Timestamp:" + ts + ", Number of mpov arguments incorrect");
					}

					currentItem.setMpovCommand(mpov);
				} else {
					currentItem.setMpovCommand(mpov);
				}
				mItems.add(currentItem);
			}

			// Closes the caller's stream on success; on an early throw the stream stays open.
			in.close();

			// An empty array is rejected here, before segmenting, because parseMediaSegmentList
			// reads mItems.get(0).
			if (mItems.size() == 0)
				throw new ScriptParserException("Empty script");

			parseMediaSegmentList();
			
		} catch (UnsupportedEncodingException ex) {
			throw new ScriptParserException(ex.getMessage());
		} catch (IOException e) {
			// IO failures are only printed, so the caller gets back whatever items were parsed so
			// far.
			e.printStackTrace();
		}

		return mItems;
	}

	/**
	 * Opens the named file, delegates to parse(InputStream), and closes the stream whether parsing
	 * succeeds or fails.
	 */
	public List<ScriptItem> parse(String scriptName) throws ScriptParserException
	{
		InputStream in;
		try {
			in = new FileInputStream(new File(scriptName));
		} catch (FileNotFoundException e) {
			throw new ScriptParserException("File Not Found " + e.getMessage());
		}

		try {
			return parse(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces the list, so later segment building runs on these items.
	 */
	public void setScriptItemList(ArrayList<ScriptItem> itemList){	
		mItems = itemList;
	}

	public List<MediaSegment> getMediaSegmentList()
	{
		return mSegments;
	}

	/**
	 * Rebuilds segments from the current mItems and returns the shared list, which keeps any
	 * segments added earlier.
	 */
	public List<MediaSegment> parseAndGetMediaSegmentList() throws ScriptParserException
	{
		parseMediaSegmentList();
		return getMediaSegmentList();
	}

	/**
	 * Copies items from startIndex inclusive to endIndex exclusive. An invalid range is logged and
	 * gives an empty list instead of an exception.
	 */
	public ArrayList<ScriptItem> getScriptsBetween(int startIndex, int endIndex){
		ArrayList<ScriptItem> mScripts = new ArrayList<ScriptItem>();

		try {
			mScripts.addAll(mItems.subList(startIndex, endIndex));
		} catch (IndexOutOfBoundsException e) {
			Log.d(TAG, "[jdoe] getScriptsBetween(): IndexOutOfBoundsException, startIndex=" + startIndex + ", endIndex=" + endIndex + ", mItems.size=" + mItems.size());
		}

		return mScripts;
	}
	
	/**
	 * Walks cut points in time order. Each pass asks getNextCutScripItemAfterTime for the next cut
	 * after segStartTime and emits one segment from segStartTime to that cut's timestamp. For
	 * example, three cut items at 0, 1000 and 3000 give segments 0–1000 and 1000–3000. The third
	 * pass finds nothing after 3000 and stops. A one-item script gives no segments.
	 */
	public void parseMediaSegmentList() throws ScriptParserException {

		long segStartTime = mItems.get(0).getTimeStamp();
		// segIndex is never advanced, so each search starts at item 0. The loop ends only when no
		// later cut is found, or when the script has a single item.
		int segIndex = 0;
		int segCount = 0;

		// Each pair holds a start and end item index for an effect or transition span; -1 means
		// none was found.
		int[] ffPairs = { -1, -1 };
		int[] fsPairs = { -1, -1 };
		int[] dtiPairs = { -1, -1 };
		int[] dtoPairs = { -1, -1 };

		boolean isFFProcessed = false;
		boolean isFSProcessed = false;
		boolean isDTIProcessed = false;
		boolean isDTOProcessed = false;

		ScriptItem currentScript;
		ScriptItem nextScript = mItems.get(0);

		while (segIndex < mItems.size()) {
			currentScript = nextScript;
			// The search time is strictly after segStartTime, and segStartTime moves forward each
			// pass, so the loop reaches null in the end.
			nextScript = getNextCutScripItemAfterTime(segIndex, segStartTime);
			if (nextScript == null)
				break;

			// A pair is searched for again only when none is held or the held one starts before
			// segIndex. Once a search returns -1, that kind is marked processed and never searched
			// again.
			if (!isFFProcessed && (ffPairs[0] == -1 || ffPairs[0] < segIndex)) {
				ffPairs = getNextFastEffectScripItemsAfterTime(segIndex,
						segStartTime, ffPairs);
				if (ffPairs[0] == -1) {
					isFFProcessed = true;
				}
			}

			if (!isFSProcessed && (fsPairs[0] == -1 || fsPairs[0] < segIndex)) {
				fsPairs = getNextSlowEffectScripItemsAfterTime(segIndex,
						segStartTime, fsPairs);
				if (fsPairs[0] == -1) {
					isFSProcessed = true;
				}
			}

			if (!isDTIProcessed) {
				dtiPairs = getNextZoeTranScripItemsAfterTime(segIndex,
						segStartTime, dtiPairs);
				if (dtiPairs[0] == -1) {
					isDTIProcessed = true;
				}
			}

			// A dual pair is refreshed only after its end index falls before segIndex.
			if (!isDTOProcessed
					&& (dtoPairs[0] == -1 || dtoPairs[1] < segIndex)) {
				dtoPairs = getNextDualTranScripItemsAfterTime(segIndex,
						segStartTime, dtoPairs);
				if (dtoPairs[0] == -1) {
					isDTOProcessed = true;
				}
			}

			// A span's length is scaled by its rate to give extra play time. For a 2000 ms span,
			// fast adds 2000 and slow adds -1000.
			float fastEffectSpeedRate = 1;
			float slowEffectSpeedRate = -0.5f;
			long ffEffectPlayTime = 0;
			long fsEffectPlayTime = 0;
			long overlayTime = 0;

			// Cases: span not yet started adds nothing, finished span adds its full scaled length,
			// and a span crossing this cut throws.
			if (!isFFProcessed) {
				if (ffPairs[0] >= segIndex) {
					ffEffectPlayTime = 0;
				} else if (ffPairs[0] < segIndex && ffPairs[1] <= segIndex) {
					ffEffectPlayTime = (long) ((mItems.get(ffPairs[1])
							.getTimeStamp() - mItems.get(ffPairs[0])
							.getTimeStamp()) * fastEffectSpeedRate);
				} else if (ffPairs[0] < segIndex && ffPairs[1] > segIndex) {
					ffEffectPlayTime = (long) ((mItems.get(segIndex)
							.getTimeStamp() - mItems.get(ffPairs[0])
							.getTimeStamp()) * fastEffectSpeedRate);
					throw new ScriptParserException("Timestamp:"
							+ mItems.get(segIndex).getTimeStamp()
							+ ", Tansition in the middle of effect (fast)");

				}
			}

			if (!isFSProcessed) {
				if (fsPairs[0] >= segIndex) {
					fsEffectPlayTime = 0;
				} else if (fsPairs[0] < segIndex && fsPairs[1] <= segIndex) {
					fsEffectPlayTime = (long) ((mItems.get(fsPairs[1])
							.getTimeStamp() - mItems.get(fsPairs[0])
							.getTimeStamp()) * slowEffectSpeedRate);
				} else if (fsPairs[0] < segIndex && fsPairs[1] > segIndex) {
					fsEffectPlayTime = (long) ((mItems.get(segIndex)
							.getTimeStamp() - mItems.get(fsPairs[0])
							.getTimeStamp()) * slowEffectSpeedRate);
					throw new ScriptParserException("Timestamp:"
							+ mItems.get(segIndex).getTimeStamp()
							+ ", Tansition in the middle of effect (slow)");

				}
			}

			MediaSegment currentSegment = new MediaSegment(segCount);

			currentSegment.setType(MediaSegment.TYPE_NONE);
			// TYPE_DUAL_START marks a dual pair ending at this item, and TYPE_DUAL_END one that ended earlier.
			if (!isDTOProcessed && dtoPairs[0] < segIndex) {
				if (dtoPairs[0] < segIndex && dtoPairs[1] == segIndex) {
					currentSegment.setType(MediaSegment.TYPE_DUAL_START);
				} else if (dtoPairs[0] < segIndex && dtoPairs[1] > segIndex) {
					throw new ScriptParserException("Timestamp:"
							+ mItems.get(segIndex).getTimeStamp()
							+ ", Tansition in the middle of transition (dual)");
				} else if (dtoPairs[1] < segIndex) {
					currentSegment.setType(MediaSegment.TYPE_DUAL_END);
				}
			}

			// If the next cut is the same item as the current one, the segment gets a fresh
			// default source instead of the item's own.
			if (currentScript.getIndex() == nextScript.getIndex()) {
				currentSegment.setMediaSource(new MediaSource());
			} else {
				currentSegment.setMediaSource(currentScript.getMediaSource());
			}

			currentSegment.setStartTime(segStartTime);
			long endTime = nextScript.getTimeStamp();
			currentSegment.setEndTime(endTime);

			if (currentSegment.getType() == MediaSegment.TYPE_DUAL_START) {
				// TYPE_DUAL_START moves the next start back to the pair's start timestamp, so the following
				// segment overlaps this one.
				segStartTime = mItems.get(dtoPairs[0]).getTimeStamp();
			} else if (currentSegment.getType() == MediaSegment.TYPE_DUAL_END) {
				// For an ended dual pair, the overlap is the start timestamp minus the end
				// timestamp, so it is zero or negative when the pair is in time order.
				segStartTime = endTime;
				overlayTime = (mItems.get(dtoPairs[0]).getTimeStamp() - mItems
						.get(dtoPairs[1]).getTimeStamp());
			} else {
				segStartTime = endTime;
			}
			// Extend time adds the fast and slow contributions, so a slow span can make it
			// negative.
			currentSegment.setExtendTime(ffEffectPlayTime + fsEffectPlayTime);
			currentSegment.setOverlapTime(overlayTime);

			segCount++;
			mSegments.add(currentSegment);

			// Only true for a one-item script, since segIndex stays 0.
			if (segIndex == mItems.size() - 1)
				break;
		}
	}

	/**
	 * Returns the first item from startIndex whose timestamp is after time and whose transition
	 * has bit 0 set. If there is none, it falls back to the last item, as long as that item is
	 * still after time. This way the final stretch of the script becomes a segment even when it
	 * does not end on a cut.
	 */
	private ScriptItem getNextCutScripItemAfterTime(int startIndex, long time) {

		ScriptItem scriptitem;
		for (int i = startIndex; i < mItems.size(); i++) {
			scriptitem = mItems.get(i);
			if (scriptitem.getTimeStamp() > time
					&& (scriptitem.getTransition().mType & 1) == 1) {
				return scriptitem;
			}
		}

		scriptitem = mItems.get(mItems.size() - 1);
		if (scriptitem.getTimeStamp() <= time)
			scriptitem = null;

		return scriptitem;
	}

	/**
	 * Uses time 0, so items with timestamp 0 or less are skipped.
	 */
	public ScriptItem getNextCutScriptItem(int startIndex) {

		return getNextCutScripItemAfterTime(startIndex, 0);
	}

	// Always reports that no fast effect pair exists.
	private int[] getNextFastEffectScripItemsAfterTime(int startIndex,
			long time, int[] effectPairs) throws ScriptParserException {
		int indexT = -1;
		int indexD = -1;
		int[] result = { indexT, indexD };
		return result;
	}

	// Always reports that no slow effect pair exists.
	private int[] getNextSlowEffectScripItemsAfterTime(int startIndex,
			long time, int[] effectPairs) throws ScriptParserException {
		int indexT = -1;
		int indexD = -1;
		int[] result = { indexT, indexD };
		return result;
	}

	// Always reports that no zoe transition pair exists.
	private int[] getNextZoeTranScripItemsAfterTime(int startIndex, long time,
			int[] transPairs) throws ScriptParserException {
		int indexT = -1;
		int indexD = -1;
		int[] result = { indexT, indexD };
		return result;
	}

	// Always reports that no dual transition pair exists.
	private int[] getNextDualTranScripItemsAfterTime(int startIndex, long time,
			int[] transPairs) throws ScriptParserException {
		int indexT = -1;
		int indexD = -1;
		int[] result = { indexT, indexD };
		return result;
	}
}
