/*
 * Splits a timeline of script items into cuts, each starting at an item whose transition type is
 * non-zero, and adds randomly drawn transitions, effects, overlay-layer items and MPOV commands to
 * each cut. initForTheme fills weighted candidate tables per theme, and an effect profile file may
 * replace some of them. selectAmong draws from these tables by weight and, for most kinds, avoids
 * repeating the previous draw. decorateScripts hands each cut plus the next cut's head to
 * decorateACut, which tries MPOV commands, then effect sets, then independent decoration, and
 * sorts the result. Cut counters, previous draws and the effect-sequence position persist across
 * calls; ending mode appends an outro.
 */
package com.htc.zeroediting.generator;

import android.util.Log;

import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.generator.mpov.MpovLayout;
import com.htc.zeroediting.generator.mpov.MpovView;
import com.htc.zeroediting.script.component.Effect;
import com.htc.zeroediting.script.component.MediaSource;
import com.htc.zeroediting.script.component.MpovCommand;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.script.component.Transition;
import com.htc.zeroediting.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

/**
 * Randomly decorates scripts with transitions and effects.
 */

public class EffectGenerator {

	/**
	 * Number of items after the transition head in a partial-show pattern; checkPartialShowPattern
	 * accepts a list of exactly this count plus one, i.e. five items.
	 */
	public static final int PARTIAL_SHOW_NUM = 4;
	public static final int PARTIAL_SHOW_MIN_DURATION = 1500000;// 1.5 seconds = 1500 ms=1,500,000 us

	/**
	 * Cut attributes passed from decorateScripts to decorateACut: FIRST when the running cut index
	 * equals the first-cut index given to the constructor, LAST only for ending-mode cuts, NONE
	 * otherwise.
	 */
	private static final int CUT_ATTRIBUTE_NONE = 0;
	private static final int CUT_ATTRIBUTE_FIRST = 1;
	private static final int CUT_ATTRIBUTE_LAST = 2;
	/**
	 * Keys for the candidate kinds; getCandidates maps each key to its candidate table, and
	 * getPrevChoice and setPrevChoice map it to its previous-choice slot.
	 */
	private static final int CHOICE_TRANSITION = 1;
	private static final int CHOICE_IMAGE_EFFECT = 2;
	private static final int CHOICE_VIDEO_EFFECT = 3;
	private static final int CHOICE_ENHANCING_EFFECT = 4;
	private static final int CHOICE_LONG_EFFECT = 5;
	private static final int CHOICE_IMAGE_EFFECT_SET = 6;
	private static final int CHOICE_VIDEO_EFFECT_SET = 7;
	private static final int CHOICE_IMAGE_EFFECT_PATENT = 8;

	/**
	 * Keys for the three overlay texture layers and the first- and last-cut overlays; draws of
	 * these kinds never block a repeat of the previous choice.
	 */
	private static final int CHOICE_LAYER_0 = 110;
	private static final int CHOICE_LAYER_1 = 111;
	private static final int CHOICE_LAYER_2 = 112;
	private static final int CHOICE_FIRST_CUT_OVERLAY_EFFECT = 113;
	private static final int CHOICE_LAST_CUT_OVERLAY_EFFECT = 114;

	private static final String TAG = "EffectGenerator";
	/**
	 * Log tag for generator-level messages; LOG_EG gates one of them in decorateCutWithOutro.
	 */
	private static final String TAG_EG = "EffectGenerator-kimi-eg";
	private static final boolean LOG_EG = true;
	private static final boolean TEST_5PLUS = false;

	/**
	 * Static, so every instance shares them; each constructor resets both.
	 */
	static int partialShowIntervalCount = 0;
	static boolean hasPartialShowBefore = false;

	/**
	 * initForTheme sets IS_5PLUS to true and the other three flags to its negation, so partial
	 * show, enhancing effects and long effects stay off.
	 */
	private boolean IS_5PLUS;
	private boolean ENABLE_PARTIAL_SHOW;
	private boolean ENHANCE_TRANSITION;
	private boolean ENABLE_LONG_EFFECT;

	/**
	 * Stays null for themes whose branch in initForTheme creates no config, and for unknown theme
	 * names; getEffectConfig then returns null.
	 */
	private EffectConfig mEffectConfig;
	/**
	 * Weighted candidate tables filled per theme. A table left null makes selectAmong return null
	 * for its kind, so that part of the decoration is skipped.
	 */
	private Choice[] mTransitionCandidates;
	private Choice[] mImageEffectCandidates;
	private Choice[] mVideoEffectCandidates;
	private Choice[] mEnhancingEffectCandidates;
	private Choice[] mLongEffectCandidates;
	private Choice[] mImageEffectSetCandidates;
	private Choice[] mVideoEffectSetCandidates;
	private Choice[] mFirstCutOverlayEffectCandidates;
	private Choice[] mLastCutOverlayEffectCandidates;
	private Choice[] mImageEffectPatentCandidates;
	private Choice[] mLayer0Candidates;
	private Choice[] mLayer1Candidates;
	private Choice[] mLayer2Candidates;

	private int test1_1;
	private int test1_2;
	private int test1_3;
	private int test1_4;
	private int test1_5;
	private int test1_6;
	private int test1_7;
	private int test1_total;

	/**
	 * Last Choice drawn per kind. When several candidates pass its filter, selectAmong rolls again
	 * while a draw equals the stored one, so the same transition or effect does not come twice in
	 * a row.
	 */
	private Choice mPrevTransition = null;
	private Choice mPrevImageEffect = null;
	private Choice mPrevVideoEffect = null;
	private Choice mPrevEnhancingEffect = null;
	private Choice mPrevLongEffect = null;
	private Choice mPrevImageEffectSet = null;
	private Choice mPrevVideoEffectSet = null;
	private Choice mPrevImageEffectPatent = null;

	/**
	 * Returned as the previous choice for layer and overlay kinds. It is in no candidate table, so
	 * no draw equals it and the first roll always stands.
	 */
	private final Choice dummyChoice = new Choice(null, 0);

	/**
	 * mCutIndex counts cuts passed to decorateACut over all decorateScripts calls on this
	 * instance. mCutNumber adds up cut counts from each call and is compared with mCutIndex to
	 * find the last cut in ending mode.
	 */
	private int mCutIndex;
	private int mFirstCut;
	private int mCutNumber;
	/**
	 * Per-cut state read from the head's media source in decorateACut. selectEffect,
	 * decorateMpovCut, decorateCutWithPattern and decorateCutWithFakeDuoEffect branch on these
	 * values, so decorateACut must set them before calling those helpers.
	 */
	private int mCutSourceFinalType = 0;
	private int mCutSourceHintType = 0;
	private int mNumberInLayout = 0;
	private MpovLayout mMpovLayout;
	/**
	 * Theme template stamped on emitted items through setDefaultTemplate.
	 */
	private int mTemplate = 0;

	private boolean ENABLE_EFFECT_PROFILE = true;

	private Random mRand;

	private boolean mEnableNewOutro = false;
	private boolean mEnableDecorate3DContent = false;
	/**
	 * Microseconds, like item timestamps: the new-outro item starts 1.5 s after the last cut's
	 * head.
	 */
	private long OUTRO_DELAY_TIME = 1500000L;

	/**
	 * Position in the running image-effect sequence (an Effect[] choice). -1 means no sequence is
	 * running, so the next transition head draws a new one.
	 */
	private int mPrevImageEffectPatentIndex;

	public EffectGenerator(String theme, int firstCut, boolean enableNewOutro, boolean decorate3Dcontent) {
		// Fills the candidate tables and flags before the fields below are logged; the random
		// source does not depend on the theme.
		initForTheme(theme);
		mRand = new Random();

		//Reset to default variables
		partialShowIntervalCount = 0;
		hasPartialShowBefore = false;

		// Cut counting starts over for each generator, and decorateScripts then accumulates it
		// across calls.
		mCutIndex = 0;
		mCutNumber = 0;
		mFirstCut = firstCut;

		// No image-effect sequence is in progress when the generator starts.
		mPrevImageEffectPatent = null;
		mPrevImageEffectPatentIndex = -1;

		mEnableNewOutro = enableNewOutro;
		mEnableDecorate3DContent = decorate3Dcontent;
		Log.i(TAG_EG, "EffectGenerator constructor,"
					+ " theme=" + theme
					+ ", is 5+?" + IS_5PLUS
					+ ", ENABLE_PARTIAL_SHOW?" + ENABLE_PARTIAL_SHOW
					+ ", ENHANCE_TRANSITION?" + ENHANCE_TRANSITION
					+ ", ENABLE_LONG_EFFECT?" + ENABLE_LONG_EFFECT
				);
	}


	/**
	 * Initialize parameters follow the theme.
	 * 
	 * @param theme
	 */
	private void initForTheme(String theme) {
		// ZeroTheme maps the theme name to the template stamped on every emitted item.
		mTemplate = (new ZeroTheme(theme)).getTemplate();

		IS_5PLUS = true;
		ENHANCE_TRANSITION = !IS_5PLUS;
		ENABLE_PARTIAL_SHOW = !IS_5PLUS;
		ENABLE_LONG_EFFECT = !IS_5PLUS;

		// Default for themes whose branch sets no config; the later branches each assign one.
		mEffectConfig = null;
		// Each branch fills tables for one theme name, and a name matching no branch leaves every
		// table null. Each Choice pairs an object with a weight. An entry's share of the draws is
		// its weight over the summed weights of the entries that pass selectAmong's filter; here
		// the three transition entries have weight 5 each, so each wins a third of the draws that
		// all three pass. A null transition entry leaves the head's own transition in place.
		if ("Avalon".equals(theme)) {
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(16385, 1600, 0), 5, 1600),
					new Choice(new Transition(3, 1400, 0), 5, 1400),
					new Choice(null, 5), };
			mImageEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(65536, 100), 1, 100), };
			mVideoEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(65536, 100), 1, 100), };
		} else if ("Vega".equals(theme)) {
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 1400, 0), 3, 1400),
					new Choice(new Transition(8193, 150, 0), 3, 300),
					new Choice(new Transition(8193, 150, 1), 3, 300),
					new Choice(new Transition(8193, 150, 2), 3, 300),
					new Choice(new Transition(8193, 150, 3), 3, 300),
					new Choice(null, 5), };
			mImageEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(4, 200), 1, 200), };
			mVideoEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(4, 200), 1, 200), };
		} else if ("Eifel".equals(theme)) {
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 1500, 0), 5, 1500),
					new Choice(new Transition(4097, 266, 0), 2, 266),
					new Choice(null, 5), };
			mImageEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100), };
			mVideoEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100), };
		} else if ("Burbia".equals(theme)) {
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 1500, 0), 5, 1500),
					new Choice(null, 5), };
			mImageEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(4, 200), 1, 200), };
			mVideoEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(4, 200), 1, 200), };
		} else if ("Islandia".equals(theme)) {
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 1500, 0), 5, 1500),
					new Choice(null, 5), };
			mImageEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(65536, 100), 1, 100), };
			mVideoEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(65536, 100), 1, 100), };
		} else if ("Atlantis".equals(theme)) {
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 1500, 0), 5, 1500),
					new Choice(null, 5), };
			mImageEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(65536, 100), 1, 100), };
			mVideoEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(65536, 100), 1, 100), };
		} else if ("Hammerville".equals(theme)) {
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 1500, 0), 5, 1500),
					new Choice(null, 5), };
			mImageEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(4, 200), 1, 200), };
			mVideoEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(4, 200), 1, 200), };
		} else if ("Gotham".equals(theme)) {
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 1500, 0), 5, 1500),
					new Choice(null, 5), };
			mImageEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(65536, 100), 1, 100), };
			mVideoEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(65536, 100), 1, 100), };
		} else if ("District".equals(theme)) {
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 1500, 0), 5, 1500),
					new Choice(null, 5), };
			mImageEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(4, 200), 2, 200), };
			mVideoEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(4, 200), 2, 200), };
		} else if ("Boardwalk".equals(theme)) {
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 1500, 0), 5, 1500),
					new Choice(null, 5), };
			mImageEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(65536, 100), 1, 100), };
			mVideoEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 2, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(65536, 100), 1, 100), };
		} else if ("Lilyton".equals(theme)) {
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 1500, 0), 5, 1500),
					new Choice(null, 5), };
			mImageEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 1, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(4, 200), 1, 200), };
			mVideoEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.3f, 1.3f, 25, 50, 0, 0), 1, 100),
					new Choice(new Effect(131072, 1), 1, 100),
					new Choice(new Effect(4, 200), 1, 200), };
		} else if ("Clean".equals(theme)) {
			// Only a config is set. All candidate tables stay null unless an effect profile
			// supplies some, so cuts get no drawn transitions, effects or layers.
			mEffectConfig = new EffectConfig(0, 0, 0);
		} else if ("Muiro".equals(theme)) {
			mEffectConfig = new EffectConfig(4, 0, 0);
			// Two transition entries of equal weight and no null entry, so a non-first head whose
			// look passes the duration filter always gets one of the two.
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(65, 600, 0), 100, 300),
					new Choice(new Transition(3, 600, 0), 100, 300),
					};
			// Each entry is an Effect[] sequence. selectEffect hands its elements to successive
			// transition heads, one per head, and draws a new sequence only after the last element
			// is used.
			mImageEffectPatentCandidates = new Choice[] {
					new Choice(new Effect[] {
					new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50) }
					, 1, 800),
					new Choice(new Effect[] {
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 90, 10),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 10, 90),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 90, 10),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 10, 90)}
					, 1, 800),
					new Choice(new Effect[] {
					new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
					new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
					new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0),
					new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0) }
					, 1, 800),
			};
			// A single layer entry is taken every time, because selectAmong returns a lone
			// candidate without rolling.
			mLayer0Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 0.f, 1002.f, 100, 0, 0, 0), 10000)};
		} else if ("Noirin".equals(theme)) {
			mEffectConfig = new EffectConfig(3, 5, 0);
			// With one sequence entry, every new sequence draw returns the same sequence.
			mImageEffectPatentCandidates = new Choice[] {
					new Choice(new Effect[] {
					new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50) }
					, 1, 800),
			};
			mLayer0Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 0.f, 1502.f, 100, 0, 0, 0), 10000)};
			mLayer1Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 1.f, 1412.f, 100, 0, 0, 0), 10000)};
		} else if ("Jardinia".equals(theme)) {
			mEffectConfig = new EffectConfig(5, 4, 0);
			// Three entries of weight 100, one of them null, so about a third of the drawn heads
			// keep their own transition.
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(65, 600, 0), 100, 300),
					new Choice(new Transition(3, 600, 0), 100, 300),
					new Choice(null, 100), };
			mLayer0Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 0.f, 1412.f, 100, 0, 0, 0), 10000)};
			mLayer1Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 1.f, 1003.f, 100, 0, 0, 0), 10000)};
		} else if ("Satura".equals(theme)) {
			mEffectConfig = new EffectConfig(2, 0, 0);
			// A single entry with no alternative, so every drawn head gets this transition when
			// its look passes the duration filter.
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(65, 600, 0), 100, 300)};
			mImageEffectPatentCandidates = new Choice[] {
					new Choice(new Effect[] {
					new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50) }
					, 1, 800),
					new Choice(new Effect[] {
					new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
					new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
					new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0),
					new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0) }
					, 1, 800),
			};
			// Weights sum to 10000, so the three entries win 75%, 12% and 13% of the draws. Only
			// an entry whose effect has a non-zero mEndRatio emits a layer item.
			mLayer0Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 0, 0, 0, 0, 0, 0), 7500),
					new Choice(new Effect(8192, 0, 0.f, 1901.f, 75, 0, 0, 0), 1200),
					new Choice(new Effect(8192, 0, 0.f, 1905.f, 75, 0, 0, 0), 1300)};
		} else if ("Windmere".equals(theme)) {
			mEffectConfig = new EffectConfig(2, 4, 4);
			// Weights 13, 12, 13, 12 and 50 sum to 100, so the null entry wins half the draws and
			// the head keeps its own transition.
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(8193, 600, 0), 13, 300),
					new Choice(new Transition(8193, 600, 1), 12, 300),
					new Choice(new Transition(8193, 600, 2), 13, 300),
					new Choice(new Transition(8193, 600, 3), 12, 300),
					new Choice(null, 50),
			};
			mImageEffectPatentCandidates = new Choice[] {
					new Choice(new Effect[] {
					new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
					new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
					new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0),
					new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0) }
					, 1, 800),
			};
			mLayer0Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 0.f, 1800.f, 25, 0, 0, 0), 10000)};
			mLayer1Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 1.f, 1801.f, 25, 0, 0, 0), 10000)};
			mLayer2Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 2.f, 1002.f, 100, 0, 0, 0), 10000)};
		} else if ("Los Dales".equals(theme)) {
			mEffectConfig = new EffectConfig(0, 0, 0);
			// Nine entries of weight 100 each, so the null entry wins about one draw in nine.
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(8193, 600, 5), 100, 300),
					new Choice(new Transition(8193, 600, 6), 100, 300),
					new Choice(new Transition(8193, 600, 7), 100, 300),
					new Choice(new Transition(8193, 600, 8), 100, 300),
					new Choice(new Transition(8193, 600, 0), 100, 300),
					new Choice(new Transition(8193, 600, 1), 100, 300),
					new Choice(new Transition(8193, 600, 2), 100, 300),
					new Choice(new Transition(8193, 600, 3), 100, 300),
					// No transition
					new Choice(null, 100),
			};
		} else if ("Minneland".equals(theme)) {
			mEffectConfig = new EffectConfig(3, 1, 4);
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(65, 600, 0), 100, 300),
					new Choice(null, 100),
			};
			mImageEffectPatentCandidates = new Choice[] {
					new Choice(new Effect[] {
					new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50) }
					, 1, 800),
					new Choice(new Effect[] {
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 90, 10),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 10, 90),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 90, 10),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 10, 90) }
					, 1, 800),
					new Choice(new Effect[] {
					new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
					new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
					new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0),
					new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0), 	}
					, 1, 800),
			};
			mLayer0Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 0.f, 1501.f, 100, 0, 0, 0), 10000)};
			// Weights 9000, 330, 330 and 340 sum to 10000, that is 90%, 3.3%, 3.3% and 3.4% of the
			// draws.
			mLayer1Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 1.f, 0.f, 100, 0, 0, 0), 9000),
					new Choice(new Effect(8192, 0, 1.f, 2200.f, 100, 0, 0, 0), 330),
					new Choice(new Effect(8192, 0, 1.f, 2201.f, 100, 0, 0, 0), 330),
					new Choice(new Effect(8192, 0, 1.f, 2202.f, 100, 0, 0, 0), 340)};
			// Weights 3300, 3300 and 3400 of 10000, so each entry wins about a third of the draws.
			mLayer2Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 2.f, 1000.f, 100, 0, 0, 0), 3300),
					new Choice(new Effect(8192, 0, 2.f, 1001.f, 100, 0, 0, 0), 3300),
					new Choice(new Effect(8192, 0, 2.f, 1002.f, 100, 0, 0, 0), 3400)};
		} else if ("Tortugi".equals(theme)) {
			mEffectConfig = new EffectConfig(2, 0, 0);
			// Ten transition entries plus the null entry, all of weight 100, so each wins one draw
			// in eleven.
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(8193, 600, 17), 100, 300),
					new Choice(new Transition(8193, 600, 18), 100, 300),
					new Choice(new Transition(8193, 600, 19), 100, 300),
					new Choice(new Transition(8193, 600, 20), 100, 300),
					new Choice(new Transition(8193, 600, 11), 100, 300),
					new Choice(new Transition(8193, 600, 12), 100, 300),
					new Choice(new Transition(8193, 600, 13), 100, 300),
					new Choice(new Transition(8193, 600, 14), 100, 300),
					new Choice(new Transition(8193, 600, 15), 100, 300),
					new Choice(new Transition(8193, 600, 16), 100, 300),
					// No transition
					new Choice(null, 100),
			};
			// Weights 4000, 3000 and 3000 of 10000, that is 40%, 30% and 30% of the draws.
			mLayer0Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 0, 0, 0, 0, 0, 0), 4000),
					new Choice(new Effect(8192, 0, 0.f, 2400.f, 100, 0, 0, 0), 3000),
					new Choice(new Effect(8192, 0, 0.f, 2401.f, 100, 0, 0, 0), 3000)};
		} else if ("Swellington".equals(theme)) {
			mEffectConfig = new EffectConfig(5, 1, 4);
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 600, 0), 100, 300),
					new Choice(null, 100),
			};
			// Set entries are filtered by the length of their place array, not by duration. Both
			// arrays here have three slots, so a set is drawn only for a cut-plus-look of exactly
			// three items: head, one item and the next head. The null entry with zero places emits
			// the items without set effects, yet it still counts as a chosen set, so decorateACut
			// skips independent transitions and effects for that cut.
			mImageEffectSetCandidates = new Choice[] {
					new Choice(
							null,
							50,
							new int[] { 0, 0, 0 }),
					new Choice(new Effect[] {
							new Effect(1,0,1.0f,1.0f,0,0,0,0),
							new Effect(1,0,1.4f,1.4f,0,0,0,0),
							new Effect(1,0,1.0f,1.0f,0,0,0,0)},
									50,
									new int[] { 1, 1, 1 }),
			};
			mLayer0Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 0.f, 1412.f, 100, 0, 0, 0), 10000)};
			// Weights 8000, 500, 500, 320, 340 and 340 sum to 10000, so the first entry wins 80%
			// of the draws.
			mLayer1Candidates = new Choice[] {
					// no effect choice
					new Choice(new Effect(8192, 0, 1.f, 0.f, 0, 0, 0, 0), 8000),
					new Choice(new Effect(8192, 0, 1.f, 1901.f, 85, 0, 0, 0), 500),
					new Choice(new Effect(8192, 0, 1.f, 1905.f, 85, 0, 0, 0), 500),
					new Choice(new Effect(8192, 0, 1.f, 2200.f, 100, 0, 0, 0), 320),
					new Choice(new Effect(8192, 0, 1.f, 2201.f, 100, 0, 0, 0), 340),
					new Choice(new Effect(8192, 0, 1.f, 2202.f, 100, 0, 0, 0), 340)};
			mLayer2Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 2.f, 1005.f, 100, 0, 0, 0), 10000)};
		} else if ("Foreston".equals(theme)) {
			mEffectConfig = new EffectConfig(4, 0, 0);
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(3, 600, 0), 100, 300),
					new Choice(new Transition(65, 600, 0), 100, 300),
					new Choice(null, 100), };
			mImageEffectPatentCandidates = new Choice[] {
					new Choice(new Effect[] {
					new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
					new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50) }
					, 1, 800),
					new Choice(new Effect[] {
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 90, 10),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 10, 90),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 90, 10),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 10, 90)}
					, 1, 800),
					new Choice(new Effect[] {
					new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
					new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
					new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0),
					new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0) }
					, 1, 800),
			};
			mLayer0Candidates = new Choice[] {
					new Choice(new Effect(8192, 0, 0.f, 1002.f, 65, 0, 0, 0), 10000)};
		} else if ("Rosala".equals(theme)) {
			mEffectConfig = new EffectConfig(0, 0, 0);
			// Weights sum to 100; the null entry takes half of the draws.
			mTransitionCandidates = new Choice[] {
					new Choice(new Transition(8193, 600, 11), 13, 300),
					new Choice(new Transition(8193, 600, 12), 12, 300),
					new Choice(new Transition(8193, 600, 13), 13, 300),
					new Choice(new Transition(8193, 600, 14), 12, 300),
					new Choice(null, 50),
			};
			mImageEffectPatentCandidates = new Choice[] {
					new Choice(new Effect[] {
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 90, 10),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 10, 90),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 90, 10),
					new Effect(8, 0, 1.3f, 1.3f, 50, 50, 10, 90) }
					, 1, 800),
			};
		}else if ("6Plus_Islandia".equals(theme)) {
			mEffectConfig = new EffectConfig(5,5,4);
			mImageEffectPatentCandidates = new Choice[] {
					new Choice(new Effect[] {
							new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
							new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50),
							new Effect(8, 0, 1.3f, 1.3f, 90, 10, 50, 50),
							new Effect(8, 0, 1.3f, 1.3f, 10, 90, 50, 50) }, 1, 800),
					new Choice(new Effect[] {
							new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
							new Effect(1, 0, 1.0f, 1.2f, 50, 50, 0, 0),
							new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0),
							new Effect(1, 0, 1.2f, 1.0f, 50, 50, 0, 0), }, 1, 800), };
			mLayer0Candidates = new Choice[] { new Choice(new Effect(8192, 0, 0.f, 1412.f, 100, 0, 0, 0), 10000)};
			// Weights 7500 and 2500 of 10000: three draws in four take the first entry.
			mLayer1Candidates = new Choice[] { 
					new Choice(new Effect(8192, 0, 1.f, 0.f, 100, 0, 0, 0), 7500),
					new Choice(new Effect(8192, 0, 1.f, 1711.f, 100, 0, 0, 0), 2500) } ;
			mLayer2Candidates = new Choice[] { new Choice(new Effect(8192, 0, 2.f, 1001.f, 65, 0, 0, 0), 10000) };
		}
		// Built only when ENHANCE_TRANSITION is on, which the assignments above rule out. This
		// table is read only by decorateLook.
		if (ENHANCE_TRANSITION) {
			mEnhancingEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.0f, 1.3f, 50, 50, 0, 0), 1, 2000),
					new Choice(new Effect(8, 0, 1.3f, 1.3f, 10, 50, 90, 50), 5, 800),
					new Choice(new Effect(8, 0, 1.3f, 1.3f, 90, 50, 10, 50), 5, 800),
					new Choice(new Effect(8, 0, 1.3f, 1.3f, 50, 90, 50, 10), 5, 800),
					new Choice(new Effect(8, 0, 1.3f, 1.3f, 50, 10, 50, 90), 5, 800), };
		}

		// Also off here. selectEffect and decorateLook draw long effects only when this flag is on
		// and the look exceeds 1,200,000 µs.
		if (ENABLE_LONG_EFFECT) {
			mLongEffectCandidates = new Choice[] {
					new Choice(new Effect(1, 0, 1.0f, 1.3f, 50, 50, 0, 0), 1, 1000),
					new Choice(new Effect(131072, 1), 1, 100), };
		}

		// Table sizes are logged before and after the profile step, so the log shows what the
		// profile replaced.
		if (mTransitionCandidates != null) {
			Log.d(TAG, "[MPARSER] mTransitionCandidates Size Before = " + mTransitionCandidates.length);
		}
		if (mLayer0Candidates != null) {
			Log.d(TAG, "[MPARSER] mLayer0Candidates Size Before = " + mLayer0Candidates.length);
		}
		if (mLayer1Candidates != null) {
			Log.d(TAG, "[MPARSER] mLayer1Candidates Size Before = " + mLayer1Candidates.length);
		}
		if (mLayer2Candidates != null) {
			Log.d(TAG, "[MPARSER] mLayer2Candidates Size Before = " + mLayer2Candidates.length);
		}

		// An effect profile file, if present, overrides the transition and layer candidates
		if (ENABLE_EFFECT_PROFILE) {
			InputStream is = null;
			try {
				EffectProfileParser parser = new EffectProfileParser(theme);
				// Path is the profile root directory plus effect_profile_, the lower-case theme
				// name and .json; theme Muiro gives effect_profile_muiro.json. When the file is
				// absent, the built-in tables stay.
				String effectProfilePath =
									FileUtils.getEffectProfileRootDir().
										getAbsolutePath().
										concat(File.separator).
										concat("effect_profile_").
										concat(theme.toLowerCase()).
										concat(".json");
				File fileEffectProfile = new File(effectProfilePath);
				if (fileEffectProfile.exists()) {
					is = new BufferedInputStream(
												new FileInputStream(effectProfilePath));
					parser.parse(is);
					// Keys 1000 and 1100 to 1102 select the transition table and the layer 0 to 2
					// tables. Each table the profile does not supply keeps its built-in value.
					if (parser.getChoice(1000) != null) {
						mTransitionCandidates =
											parser.getChoice(1000);
					}
					if (parser.getChoice(1100) != null) {
						mLayer0Candidates = parser.getChoice(1100);
					}
					if (parser.getChoice(1101) != null) {
						mLayer1Candidates = parser.getChoice(1101);
					}
					if (parser.getChoice(1102) != null) {
						mLayer2Candidates = parser.getChoice(1102);
					}
					// The profile's blending style for each of the three layers is written into
					// the theme's EffectConfig.
					mEffectConfig.setLayer0BlendingStyle(parser.getBlendingStyle(0));
					mEffectConfig.setLayer1BlendingStyle(parser.getBlendingStyle(1));
					mEffectConfig.setLayer2BlendingStyle(parser.getBlendingStyle(2));
				}
			} catch (Exception e) {
				// Any failure while opening, parsing or applying the profile is logged and
				// swallowed. Tables replaced before the failure keep their new values.
				Log.d(TAG, "[MPARSER] Exception e = " + e);
				e.printStackTrace();
			} finally {
				// The stream is closed whether or not parsing succeeded; a failure to close is
				// only printed.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (mTransitionCandidates != null) {
			Log.d(TAG, "[MPARSER] mTransitionCandidates Size After = " + mTransitionCandidates.length);
		}
		if (mLayer0Candidates != null) {
			Log.d(TAG, "[MPARSER] mLayer0Candidates Size After = " + mLayer0Candidates.length);
		}
		if (mLayer1Candidates != null) {
			Log.d(TAG, "[MPARSER] mLayer1Candidates Size After = " + mLayer1Candidates.length);
		}
		if (mLayer2Candidates != null) {
			Log.d(TAG, "[MPARSER] mLayer2Candidates Size After = " + mLayer2Candidates.length);
		}
	}

	/**
	 * Transition type 0 means none. decorateScripts and decorateACut treat only non-zero types as
	 * cut heads, so items built with this never start a cut.
	 */
	private static Transition createEmptyTransition() {
		return new Transition(0, 0, 0);
	}

	/**
	 * Media source of type 0 for the effect-only items this class adds.
	 */
	private static MediaSource createEmptyMediaSource() {
		MediaSource ms = new MediaSource();
		ms.mType = 0;
		return ms;
	}

	private static MpovCommand createEmptyMpovCommand() {
		MpovCommand mpov = new MpovCommand();
		mpov.mType = 0;
		return mpov;
	}

	/**
	 * Used by the old outro path: the outro item built in decorateCutWithOutro carries this
	 * effect.
	 */
	private void applyOutroEffect(ScriptItem outroHead) {
		Effect outroEffect =
			new Effect(2097152, 3);

		outroHead.setEffect(outroEffect);
	}

	/**
	 * <pre>
	 * Interface to decorate one or several cuts
	 * This interface adds so-called look to script items to decorate a cut.
	 * Each look will include a transition script item and possibly several effect
	 * script items. The transition script is applied to the first image of the look
	 * as well as the effect script items to decorate this look.
	 *
	 * @param orgScripts the content is a script to render a photo or a video clip
	 * @return a new script to make the images look more delighting
	 * </pre>
	 */
	protected ArrayList<ScriptItem> decorateScripts(ArrayList<ScriptItem> orgScripts) {
		// Non-ending overload: cuts are decorated and no outro is added.
		return decorateScripts(orgScripts, false);
	}

	/**
	 * Returns null for null input or fewer than two items, since a cut needs a head and an item
	 * that ends it. Every input item must have a non-null transition, because its type decides
	 * where cuts start. The result is a new list.
	 */
	protected ArrayList<ScriptItem> decorateScripts(ArrayList<ScriptItem> inScripts,
													boolean isEnding) {
		Log.i(TAG_EG, "decorateScripts(): isEnding?" + isEnding);

		ArrayList<ScriptItem> retScripts = null;
		if (inScripts == null) {
			retScripts = null;
		} else if (inScripts.size() < 2) {
			retScripts = null;
		} else {
			retScripts = new ArrayList<ScriptItem>();
			ArrayList<ScriptItem> oneCutScript = new ArrayList<ScriptItem>();
			boolean hasFirsTransition = false;
			boolean isApplyOutro = false;
			int currentCutNumber = 0;

			// Decoration works on the clone() results, not on the caller's items.
			ArrayList<ScriptItem> clonedInScripts = new ArrayList<ScriptItem>();
			for (ScriptItem si : inScripts) {
				clonedInScripts.add(si.clone());

				// Count the cuts of the current video
				Transition trans = si.getTransition();
				if (trans.mType != 0) {
					currentCutNumber++;
				}
			}
			// Accumulate the total cut number
			mCutNumber = mCutNumber + currentCutNumber - 1;
			Log.d(TAG, "[MEFFECT] mCutNumber = " + mCutNumber);
			int orgSize = clonedInScripts.size();

			// Items collect in the current group. When the next head arrives, the group plus that
			// head goes to decorateACut, and the head then opens the next group. decorateACut does
			// not emit the closing head, so each item is emitted once, as part of the group it
			// opens.
			for (int i = 0; i < orgSize; i++) {
				ScriptItem currScript = clonedInScripts.get(i);

				// In ending mode, the second-to-last item triggers the outro. At that point the
				// group holds the last cut up to that item, so the outro methods get that cut and
				// the final one, and the method returns at once.
				if (isEnding) {
					// True only on the last item, because isApplyOutro is set while the
					// second-to-last item is handled.
					if (isApplyOutro) {
						// mEnableNewOutro selects between two paths. The new path draws the last
						// cut as LAST and adds a long outro transition item; the old path emits
						// the cut unchanged plus an outro effect item.
						if (mEnableNewOutro) {
							// new outro: process the last cut
							oneCutScript.add(currScript);
							retScripts.addAll(decorateCutApplyOutro(oneCutScript));
						} else {
							oneCutScript.add(currScript);
							retScripts.addAll(decorateCutWithOutro(oneCutScript));
						}
						return retScripts;
					} else {
						// The first item opens the group. With only two items it is also the
						// second-to-last, so the outro follows on the next pass.
						if (hasFirsTransition == false) {
							oneCutScript.add(currScript);
							// next to the end, then look as the last one
							if (i == orgSize - 2) {
								isApplyOutro = true;
							} else
								hasFirsTransition = true;
						} else {
							if (currScript.getTransition().mType != 0) {
								oneCutScript.add(currScript);
								int cutAttribute = CUT_ATTRIBUTE_NONE;
								// mFirstCut counts over all calls, so the FIRST attribute goes to
								// whichever call reaches that running index.
								if (mCutIndex == mFirstCut) {
									cutAttribute = CUT_ATTRIBUTE_FIRST;
								} else if (isEnding  && mCutIndex == mCutNumber - 1 && mEnableNewOutro == false) {
									cutAttribute = CUT_ATTRIBUTE_LAST;
								}
								retScripts.addAll(decorateACut(oneCutScript, cutAttribute));
								mCutIndex++;
								// If the second-to-last item is a head, its group closes here and
								// the outro group becomes that head plus the final item.
								if (i == orgSize - 2) {
									isApplyOutro = true;
								}

								oneCutScript.clear();
								oneCutScript.add(currScript); // Start next cut from transition item
							} else {
								oneCutScript.add(currScript);
								if (i == orgSize - 2) {
									isApplyOutro = true;
								}
							}
						}
					}
				} else {
					// Non-ending mode: the first item opens the group whether or not it has a
					// transition.
					if (hasFirsTransition == false) {
						oneCutScript.add(currScript);
						hasFirsTransition = true;
					} else {
						if (currScript.getTransition().mType != 0) {
							oneCutScript.add(currScript);
							int cutAttribute = CUT_ATTRIBUTE_NONE;
							if (mCutIndex == mFirstCut) {
								cutAttribute = CUT_ATTRIBUTE_FIRST;
							} else if (isEnding && mCutIndex == mCutNumber - 1) {
								cutAttribute = CUT_ATTRIBUTE_LAST;
							}
							retScripts.addAll(decorateACut(oneCutScript, cutAttribute));
							mCutIndex++;

							oneCutScript.clear();
							oneCutScript.add(currScript); // Start next cut from transition item
						} else {
							oneCutScript.add(currScript);
						}
					}

					// The final item is appended as it is, without decoration. The group still
					// open at this point is not passed to decorateACut.
					if (i == orgSize - 1) {
						retScripts.add(clonedInScripts.get(i));
					}
				}

			}
		}

		return retScripts;
	}

	/**
	 * Adjust effect item to adapt to new starting timestamp and available time
	 * duration. The available time duration is represented by startBound and
	 * endBound. mTimeStamp of returned script item is initialized by startBound.
	 * Depending on the effect type, duration of the script item is stretched to
	 * the available duration, trimmed if it is too long, or kept as is.
	 * 
	 * NOTE: Current implementation only affects timestamp and duration of the
	 * returned script item, not the content (e.g. zoom level of an image).
	 * 
	 * @param script the effect script
	 * @param startBound mTimeStamp for the new starting timestamp of effect item.
	 * @param endBound mTimeStamp for the end of the look, i.e. the starting timestamp
	 *        of the next cut.
	 */
	private void adjustEffectTiming(ScriptItem script, long startBound, long endBound) {
		// Inverted bounds are only logged; the item keeps its timestamp and duration.
		if (startBound > endBound) {
			Log.e(
					TAG_EG,
					"adjustEffectTiming() Error: "
							+ "startBound "
							+ startBound
							+ " is larger than "
							+ "endBound "
							+ endBound);
		} else {
			// Bounds are in microseconds and effect durations in milliseconds: bounds of 2,000,000
			// and 5,500,000 give 3500.
			int availableDuration = (int) ((endBound - startBound) / 1000);
			Effect effect = script.getEffect();
			int effDuration = effect.mDuration;
			// Types 1 and 8 always take the whole span, so a 100 ms entry becomes 3500 in the
			// example above. Types 131072 and 4096 keep their duration. Any other type is only
			// shortened: 5000 becomes 3500, while 200 stays 200.
			if (      ( effect.mType == 1)
                || effect.mType == 8) {
				script.setTimeStamp(startBound);
				effect.mDuration = availableDuration; // stretch to fit nice zoom
			} else if (effect.mType == 131072
					|| effect.mType == 4096) {
				// Only the start is moved; the duration is neither trimmed nor stretched.
				script.setTimeStamp(startBound);
			} else {
				script.setTimeStamp(startBound);
				if (effDuration > availableDuration) {
					effect.mDuration = availableDuration; // trim
				}
			}
		}
	}

	/**
	 * Debug aid: logs each item through ScriptGenerator.scriptItemToString, then a separator line.
	 */
	private void dumpInfo(ArrayList<ScriptItem> scriptList) {
		if (scriptList != null) {
			Log.d(TAG, "[MEFFECT][dumpInfo] scriptList size = " + scriptList.size());
			for (int i = 0; i < scriptList.size(); i++) {
				ScriptItem script = scriptList.get(i);
				String scriptInfo = ScriptGenerator.scriptItemToString(script);
				Log.d(TAG, "[MEFFECT][dumpInfo] script[" + i + "] " + scriptInfo);
			}
			Log.d(TAG, "[MEFFECT][dumpInfo] --------------------------------------------------------------------------------");
		}
	}

	private void sortScriptItemListByTimestamp(ArrayList<ScriptItem> scriptItemList) {
		if (scriptItemList.size() > 0) {
			// Collections.sort is stable, so items with equal timestamps, such as a head and the
			// layer or MPOV items placed at its time, keep the order in which they were added. The
			// comparator compares instead of subtracting, so large long timestamps cannot overflow
			// the int result.
			Collections.sort(scriptItemList, new Comparator<ScriptItem>() {

				@Override
				public int compare(ScriptItem object1, ScriptItem object2) {
					return object1.getTimeStamp() > object2.getTimeStamp() ? 1 : (object1.getTimeStamp() == object2.getTimeStamp() ? 0 : -1);
				}
			});
		}
	}

	/**
	 * Decorate one Cut (where effects applied between two cuts are also
	 * considered) then return effect items in a new script
	 * 
	 * @param aCutPlusALook a cut with a Look where the look may or may not be a
	 *        cut.
	 * @return
	 */
	private ArrayList<ScriptItem> decorateACut(
												ArrayList<ScriptItem> aCutPlusALook,
												int aCutAttribute) {

		// The input is one cut followed by the head of the next cut. That last item only marks
		// where the cut ends and is never emitted. Returns null for fewer than two items;
		// otherwise returns the head, the cut's items and any added items, sorted by timestamp.
		ArrayList<ScriptItem> retScripts = new ArrayList<ScriptItem>();
		int numScripts = aCutPlusALook.size();

		boolean selectDone = false;
		boolean isFirst = false;
		Log.d(TAG, "[MEFFECT] aCutAttribute = " + aCutAttribute);
		Log.i(TAG, "[MEFFECT] decorateACut(), cut size = " + (numScripts - 1) );

		// Debug log of every item except the closing head.
		for (int i = 0; i < aCutPlusALook.size() - 1; i++) {
			Log.i(TAG, "Before decorate, " + ScriptGenerator.scriptItemToString(aCutPlusALook.get(i)));

		}
		if (numScripts < 2) {
			Log.e(
					TAG_EG,
					"decorateACut() receives too few scripts. numScripts=" + numScripts);
			retScripts = null; // Just in case.
		} else {

			// The per-cut fields come from the head's media source, so the head must carry one.
			// They must be set before the helpers below run, because those helpers read them.
			mCutSourceFinalType = aCutPlusALook.get(0).getMediaSource().mFinalType;
			mCutSourceHintType = aCutPlusALook.get(0).getMediaSource().getHint();
			mNumberInLayout = aCutPlusALook.get(0).getMediaSource().mNumberInLayout;
			mMpovLayout = aCutPlusALook.get(0).getMediaSource().mMpovLayout;

			// Priority #1: MPOV cut
			if (!selectDone) {
				// Returns a list, possibly empty, only for MPOV sources with at least two views.
				// Any non-null result replaces all per-item decoration for this cut.
				ArrayList<ScriptItem> mpovScripts = decorateMpovCut(aCutPlusALook);
				if (mpovScripts != null) {
					selectDone = true;
					Log.d(TAG, "[MEFFECT] mpovScripts size = " + mpovScripts.size());
					retScripts.addAll(mpovScripts);
					Log.i(TAG, "Use MPOV effect");

				}
			}

			// Priority #2: Pattern of sets
			if (!selectDone) {
				// Tried only when no MPOV list was produced. A drawn set likewise replaces
				// independent transitions and per-item effects.
				ArrayList<ScriptItem> setScripts = decorateCutWithPattern(aCutPlusALook);
				if (setScripts != null) {
					selectDone = true;
					Log.d(TAG, "[MEFFECT] setScripts size = " + setScripts.size());
					retScripts.addAll(setScripts);
					Log.i(TAG, "Use set effect");
				}
			}

			// Priority #3: Independent Features
			Log.i(TAG, "Use independent effect");

			// Under the new outro, the last cut keeps its head unchanged: no transition or head
			// effect is drawn. Layer items and effects for the other items below may still be
			// added.
			if ((aCutAttribute == CUT_ATTRIBUTE_LAST)
			 && (mEnableNewOutro == true)) {

				retScripts.add(aCutPlusALook.get(0));

			} else if (!selectDone) {

				// Priority #3.1: Transition
				if (aCutAttribute == CUT_ATTRIBUTE_FIRST) {
					// The first cut keeps its original transition, though an effect can still be
					// drawn for its head.
					isFirst = true;
				} else {
					isFirst = false;
				}
				// Returns a clone of the head, possibly with a new transition and effect, or an
				// empty list when the first item is not a head.
				ArrayList<ScriptItem> transitionScripts =
										decorateTransitionLook(				aCutPlusALook.get(0),
																			aCutPlusALook.get(1),
																			isFirst);
				if ((transitionScripts != null)
             && (transitionScripts.size() > 0)) {
					Log.d(TAG, "[MEFFECT] transitionScripts size = " + transitionScripts.size());
					retScripts.addAll(transitionScripts);
				}
			}

			// Priority #3.2: Layer Textures
			long nextLookStartTime = aCutPlusALook.get(0).getTimeStamp();
			// Layers are drawn whatever was chosen above, including for MPOV and set cuts.
			ArrayList<ScriptItem> layersScripts =
								decorateCutWithOverlayTextureLayers(
               aCutPlusALook, nextLookStartTime,aCutAttribute);
			if ((layersScripts != null) && (layersScripts.size() > 0)) {
				Log.d(TAG, "[MEFFECT] layersScripts size = "+ layersScripts.size());
				retScripts.addAll(layersScripts);
			}

			// Priority #3.3: Look with non-transition scripts
			if (!selectDone) {
				// Each item is paired with the next one, which bounds its effect. The head returns
				// nothing here because the transition step handles it, so each non-head item is
				// emitted once.
				ArrayList<ScriptItem> lookScripts = new ArrayList<ScriptItem>();
				for (int i = 0; i < aCutPlusALook.size() - 1; i++) {
					ArrayList<ScriptItem> aLook =
							decorateNonTransitionLook(aCutPlusALook.get(i), aCutPlusALook.get(i + 1));
					lookScripts.addAll(aLook);
				}
				if (lookScripts != null && lookScripts.size() > 0) {
					Log.d(TAG, "[MEFFECT] lookScripts size = " + lookScripts.size());
					retScripts.addAll(lookScripts);
				}
			}

			// Sort script item list by StartTime
			if ((retScripts != null) && retScripts.size() > 0) {
				// Sorting happens before the fake duo items are inserted.
				sortScriptItemListByTimestamp(retScripts);
			}

			// Set default template for all script items
			for (ScriptItem item : retScripts) {
				item.setDefaultTemplate(mTemplate);
			}
			if (mEnableDecorate3DContent) {
				// Decorate 3D content with fake duo effect
				ArrayList<ScriptItem> decorate3DContentScripts =decorateCutWithFakeDuoEffect(aCutPlusALook);
				if (retScripts != null && decorate3DContentScripts != null && decorate3DContentScripts.size() > 0) {
					// Fake duo items are inserted at index 1, right after the earliest item, not
					// by timestamp.
					retScripts.addAll(1, decorate3DContentScripts);
				}
			}
		}
		return retScripts;
	}

	/**
	 * New outro: decorates the last cut as LAST, adds an outro transition item 1.5 s after the
	 * head, and ends with the final item carrying an empty effect. The input must hold the head
	 * first and the final item last, as decorateScripts builds it.
	 */
	private ArrayList<ScriptItem> decorateCutApplyOutro(ArrayList<ScriptItem> inCutScript) {
		// inCutScript should be one cut (contains several timeline script
		// items).
		ArrayList<ScriptItem> decoratedScripts = new ArrayList<ScriptItem>();
		ArrayList<ScriptItem> localEffects = new ArrayList<ScriptItem>();
		// Get first script item
		ScriptItem firstScript = inCutScript.get(0);
		ScriptItem lastScript = inCutScript.get(inCutScript.size() - 1);

		// Decorate the cut as the last one
		decoratedScripts = decorateACut(inCutScript, CUT_ATTRIBUTE_LAST);
		// The outro item reuses the index of the first item decorateACut returned.
		int index = 0;
		if (decoratedScripts.get(0) != null) {
			index = decoratedScripts.get(0).getIndex();
		}

		ScriptItem targetScript = new ScriptItem(index);
		// OUTRO_DELAY_TIME is in microseconds, like the head's timestamp.
		targetScript.setTimeStamp(firstScript.getTimeStamp() + OUTRO_DELAY_TIME);

		// The outro runs until 5.5 s after the head: (5,500,000 - 1,500,000) / 1000 = 4000 ms.
		long duration = (int)((5500000-OUTRO_DELAY_TIME)/1000);
		Transition t = new Transition(524288, (int) duration, 0);
		t.setDuration((int) duration);
		Log.i(TAG_EG, "decorateCutApplyOutro, duration="+duration);
		targetScript.setTransition(t);
		targetScript.setMediaSource(createEmptyMediaSource());
		targetScript.setMpovCommand(createEmptyMpovCommand());

		Effect outroEffect = new Effect();
		targetScript.setEffect(outroEffect);

		targetScript.setDefaultTemplate(mTemplate);
		localEffects.add(targetScript);
		// Combine two lists
		decoratedScripts.addAll(localEffects);

		// The final item is appended last with an empty effect. decorateACut does not emit it,
		// because in that list it only closes the cut.
		lastScript.setEffect(new Effect());
		lastScript.setDefaultTemplate(mTemplate);
		decoratedScripts.add(lastScript);

		// Check whether script item list is correct or not
		if (!checkCutApplyOutro(decoratedScripts)) {
			// The check only logs; the list is returned either way.
			Log.i(TAG_EG, "checkCutApplyOutro(), not correct");
		}
		return decoratedScripts;
	}

	/**
	 * Passes for three or more items where the first has transition type 1, the last has type 0,
	 * and no middle item has a positive type other than the outro type 524288. Null middle items
	 * or transitions are let through.
	 */
	private boolean checkCutApplyOutro(ArrayList<ScriptItem> decoratedScripts) {
		if ((decoratedScripts != null) && (decoratedScripts.size() >= 3)) {
			// Check first script item: transition type 1
			if (decoratedScripts.get(0) == null) {
				Log.i(TAG_EG, "checkCutApplyOutro, first script item is null");
				return false;
			} else if (decoratedScripts.get(0).getTransition() == null) {
				Log.i(TAG_EG, "checkCutApplyOutro, first script item's transition is null");
				return false;
			} else if (decoratedScripts.get(0).getTransition().mType != 1) {
				Log.i(TAG_EG, "checkCutApplyOutro, first script item's transition type is not 1");
				return false;
			}

			// Check last script item: no transition
			final int iSize = decoratedScripts.size();
			if (decoratedScripts.get(iSize - 1) == null) {
				Log.i(TAG_EG, "checkCutApplyOutro, last script item is null");
				return false;
			} else if (decoratedScripts.get(iSize - 1).getTransition() == null) {
				Log.i(TAG_EG, "checkCutApplyOutro, last script item's transition is null");
				return false;
			} else if (decoratedScripts.get(iSize - 1).getTransition().mType != 0) {
				Log.i(TAG_EG, "checkCutApplyOutro, last script item's transition type is not 0");
				return false;
			}

			// Check mid-script-item list: only the outro transition or none
			for (int i = 1; i < iSize - 1; i++) {
				ScriptItem si = decoratedScripts.get(i);
				if ((si != null)
						&& (si.getTransition() != null)
						&& (si.getTransition().mType > 0)
						&& (si.getTransition().mType != 524288)) {
					Log.i(TAG_EG, "checkCutApplyOutro, " + i + " th script item's transition type="
							+ si.getTransition().mType + " is not correct");
					return false;
				}

			}
			return true;
		} else {
			Log.i(TAG_EG, "checkCutApplyOutro, size is incorrect");
			return false;
		}
	}

	/**
	 * Old outro: emits the last cut's items without any drawn transition or effect, then an outro
	 * effect item 0.2 s after the head, then the final item with an empty effect. The result is
	 * not sorted, so the outro item follows the cut's items in the list even when some of them
	 * start later.
	 */
	private ArrayList<ScriptItem> decorateCutWithOutro(ArrayList<ScriptItem> inCutScript) {

		if (LOG_EG) {
			Log.i(TAG_EG, "applyOutroScript()");
		}

		ArrayList<ScriptItem> decoratedScripts = new ArrayList<ScriptItem>();
		ArrayList<ScriptItem> localEffects = new ArrayList<ScriptItem>();

		// From decorateScripts this list holds the last cut, its head first, and the final item.
		ScriptItem currScript = inCutScript.get(0);
		ScriptItem nextScript = inCutScript.get(inCutScript.size() - 1);

		// Index 0. The item carries only the outro effect, with empty transition, media source and
		// MPOV command.
		ScriptItem targetScript = new ScriptItem(0);

		// Place outro effect item right after the last photo of the look with
		// 0.2 second delay
		targetScript.setTimeStamp(currScript.getTimeStamp()
				+ 200000L);

		targetScript.setTransition(createEmptyTransition());
		targetScript.setMediaSource(createEmptyMediaSource());
		targetScript.setMpovCommand(createEmptyMpovCommand());
		applyOutroEffect(targetScript);

		targetScript.setDefaultTemplate(mTemplate);
		localEffects.add(targetScript);

		// The cut's items are emitted as they came in, before the outro effect item.
		for (ScriptItem cutScript : inCutScript.subList(0, inCutScript.size() - 1)) {
			cutScript.setDefaultTemplate(mTemplate);
		}
		// The final item's effect is replaced by an empty one, so only the outro item carries the
		// outro effect.
		nextScript.setEffect(new Effect());
		nextScript.setDefaultTemplate(mTemplate);

		// Combine two lists
		decoratedScripts.addAll(inCutScript.subList(0, inCutScript.size() - 1));
		decoratedScripts.addAll(localEffects);

		decoratedScripts.add(nextScript);

		return decoratedScripts;
	}

	/*
	 * Adjust transition to adapt to new available time duration. currently,
	 * transition is used only starting at the timeStamp. Therefore, time
	 * duration can just be trimmed, not stretched. Also, the ending position of
	 * transition will not affect other script items, i.e. effects.
	 * 
	 * @param headScript the head script item of the transition. @param endBound
	 * mTimeStamp for the end of the look, i.e. the starting timestamp of the
	 * next cut.
	 */
	private void adjustTransitionDuration(ScriptItem headScript, long endBound) {
		// Example: a head at 10,000,000 µs and an end at 11,000,000 give 1000 ms, so a 1500 ms
		// transition is cut to 1000 and a 600 ms one is kept.
		long startBound = headScript.getTimeStamp();
		if (startBound <= endBound) {

			int availableDuration = (int) ((endBound - startBound) / 1000);
			Transition trans = headScript.getTransition();
			if (trans.getDuration() > availableDuration) {
				trans.setDuration(availableDuration); // trim
			}
		} else {
			// An end before the head is only logged, and the transition is left as it is.
			Log.d(TAG_EG, "adjustTransitionTiming() Error: " + "headScript timeStemp "
					+ startBound + " is larger than " + "endBound " + endBound);
		}
	}

	/**
	 * This is a utility to randomly select one of the candidates by weights. It is called
	 * to get results of various looks, including transition, KB, CR, and so on. In this 
	 * function, information to make a decision randomly, including prevChoice, are placed 
	 * in class variables and accessed through getCandidates() and getPrevChoice().
	 * Candidates are filtered by minimum duration, or by number of beats for sets.
	 * The same choice is not selected twice in a row when there are several candidates.
	 */
	private Choice selectAmong(int choiceType, long lookDurationUs, int numBeats) {

		// Returns null when the kind has no table, when no entry passes the filter, or when the
		// weights that pass sum to zero or less.
		Choice selected = null;
		Choice[] candidates = getCandidates(choiceType);
		if (candidates != null) {
			boolean isSet = false;
			// Set kinds are matched by beat count instead of by duration.
			if (    choiceType == CHOICE_IMAGE_EFFECT_SET
                || choiceType == CHOICE_VIDEO_EFFECT_SET) {
				isSet = true;
			}
			ArrayList<Choice> realCandidates = new ArrayList<Choice>();
			int base = 0;
			if (isSet == false) {
				for (Choice c : candidates) {
					// Example: a 1,500,000 µs look is 1500 ms, so an entry with a 1600 ms minimum
					// is left out and its weight is not added to base.
					int lookDurationMs = (int) (lookDurationUs / 1000);
					if (c.getMinDurationMs() <= lookDurationMs) {
						realCandidates.add(c);
						base += c.getWeight();
					}
				}
			} else {
				for (Choice c : candidates) {
					int placeArraySize = c.getPlaceArray().length;
					// numBeats is the cut-plus-look size, with the head and the closing head
					// included.
					if (placeArraySize == numBeats) {
						realCandidates.add(c);
						base += c.getWeight();
					}
				}
			}
			if (realCandidates.size() <= 0) {
				selected = null;
			} else if (base <= 0) {
				selected = null;
			} else if (realCandidates.size() == 1) {
				selected = realCandidates.get(0);
				setPrevChoice(choiceType, selected);
			} else {
				// Rolls until a draw differs from the previous one for this kind. Layer and
				// overlay kinds compare with dummyChoice, so their first roll stands.
				while (true) {
					int dice = mRand.nextInt(base);
					selected = takeChoiceWithWeights(dice, realCandidates);
					if (selected != getPrevChoice(choiceType)) {
						setPrevChoice(choiceType, selected);
						break;
					}
				}
			} 
		}
		return selected;
	}

	/**
	 * availableDuration is in microseconds. An image transition head draws from the sequence table
	 * when the theme has one; other image items draw from the single-effect table; video items
	 * draw video effects; any other source gets no effect.
	 */
	private Effect selectEffect(long availableDuration, boolean isTransition) {
		long availableDurationMS = availableDuration / 1000;
		Effect selectedEffect = null;

		Choice selected = null;
		if (availableDuration > 0) {
			if (ENABLE_LONG_EFFECT && availableDuration > 1200000) {
				selected = selectAmong(CHOICE_LONG_EFFECT, availableDuration, 0);
			} else if (mCutSourceFinalType == 32) {
				if (mImageEffectPatentCandidates != null && isTransition) {
					// -1 means no sequence is running, so a new one is drawn and its first element
					// used; otherwise the previous draw continues.
					if (mPrevImageEffectPatentIndex == -1) {
						selected = selectAmong(CHOICE_IMAGE_EFFECT_PATENT, availableDuration, 0);
						mPrevImageEffectPatentIndex = 0;
					} else {
						selected = (Choice) getPrevChoice(CHOICE_IMAGE_EFFECT_PATENT);
					}
				} else if (mImageEffectCandidates != null) {
					selected = selectAmong(CHOICE_IMAGE_EFFECT, availableDuration, 0);
				}
			} else if (mCutSourceFinalType == 64) {
				selected = selectAmong(CHOICE_VIDEO_EFFECT, availableDuration, 0);
			}
		}
		if (selected != null) {
			if (selected.getObject() instanceof Effect[]) {
				// A look shorter than the sequence's minimum gets no effect and leaves the
				// position unchanged, so the next head resumes at the same element.
				if (availableDurationMS < selected.getMinDurationMs()) {
					selectedEffect = null;
				} else {
					Effect[] effectArray = (Effect[]) selected.getObject();
					if (effectArray.length > 0) {
						// Example with four elements: successive transition heads get elements 0,
						// 1, 2 and 3; the position then returns to -1, and the following head
						// draws a new sequence.
						selectedEffect = effectArray[mPrevImageEffectPatentIndex];
						mPrevImageEffectPatentIndex++;
						if (mPrevImageEffectPatentIndex >= effectArray.length) {
							mPrevImageEffectPatentIndex = -1;
						}
					} else {
						// An empty array only prints a stack trace, and no effect is returned.
						try {
							throw new Exception("No elements in image effect patent candidate");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (selected.getObject() instanceof Effect) {
				selectedEffect = (Effect) selected.getObject();
				// A single effect on a transition head ends any running sequence.
				if (isTransition) {
					mPrevImageEffectPatentIndex = -1;
				}
			}
		} else {
			// A transition head that draws nothing also ends the sequence.
			if (isTransition) {
				mPrevImageEffectPatentIndex = -1;
			}
		}
		return selectedEffect;
	}

	/**
	 * Walks the cumulative weights. With weights 13, 12, 13, 12 and 50 (base 100), dice values 0
	 * to 12 pick the first entry, 13 to 24 the second, 25 to 37 the third, 38 to 49 the fourth and
	 * 50 to 99 the last. dice must lie between 0 and the weight sum, exclusive.
	 */
	private Choice takeChoiceWithWeights(int dice, ArrayList<Choice> weightedCandidates) {
		Choice choice;
		int bar = 0;
		Iterator<Choice> iterator = weightedCandidates.iterator();
		while (iterator.hasNext()) {
			choice = iterator.next();
			int weight = choice.getWeight();
			if (dice < bar + weight) {
				return choice;
			} else {
				bar += weight;
			}
		}

		// This is a fall back to prevent null pointer exception. This case
		// does not happen logically.
		Log.e(TAG_EG, "Error: takeChoiceWithWeights() returns null. This should not happen.");
		return null;
	}

	/*
	 * Check whether the pattern is suited for partial show effect
	 */
	private boolean checkPartialShowPattern(ArrayList<ScriptItem> inScripts) {
		// True for exactly five items whose first has transition type 1 and whose next three have
		// none; the fifth item's transition is not checked.
		return (inScripts.size() == PARTIAL_SHOW_NUM + 1
							&& inScripts.get(0).getTransition().mType == 1
							&& inScripts.get(1).getTransition().mType == 0
							&& inScripts.get(2).getTransition().mType == 0
							&& inScripts.get(3).getTransition().mType == 0);
	}

	/**
	 * Decorate one Cut and its subsequent Look with Overlay Texture Layers. Effect
	 * items are generated by reference to mLayer0Candidates, mLayer1Candidates, and
	 * mLayer2Candidates respectively and randomly. The probability of whether there
	 * is a Layer is based on corresponding Choice's weight.
	 * 
	 * @param aCutPlusALook: A cut with a Look where the look may or may not be a
	 *            cut.
	 * @return Effect items of Overlay Texture Layers of the aCutPlusALook.
	 */
	private ArrayList<ScriptItem> decorateCutWithOverlayTextureLayers(
			ArrayList<ScriptItem> aCutPlusALook, long nextLookStartTime, int aCutAttribute) {

		// Layer items are clones of the head with transition type 0, placed at nextLookStartTime
		// and lasting the whole cut.
		ArrayList<ScriptItem> retScripts = new ArrayList<ScriptItem>();
		ScriptItem inScriptItem = aCutPlusALook.get(0).clone();
		inScriptItem.getTransition().mType = 0;
		inScriptItem.setTimeStamp(nextLookStartTime);

		long availableStart = aCutPlusALook.get(0).getTimeStamp();
		long availableEnd = aCutPlusALook.get(aCutPlusALook.size() - 1).getTimeStamp();
		// Example: a head at 0 and a closing head at 4,000,000 µs give 4000 ms for every layer
		// item.
		int availableDuration = (int) ((availableEnd - availableStart) / 1000);

		// Layer number taken by a first- or last-cut overlay; -1 leaves all three layers open.
		int usedLayer = -1;

		if (aCutAttribute == CUT_ATTRIBUTE_FIRST) {
			Choice selected = selectAmong(CHOICE_FIRST_CUT_OVERLAY_EFFECT, 0, 0);
			if (selected != null && selected.getObject() instanceof Effect) {
				Effect selectedEffect = (Effect) selected.getObject();
				// The drawn Effect gets this cut's duration before a clone of it goes on the new
				// item.
				selectedEffect.mDuration = availableDuration;
				if (selectedEffect.mType == 8192
                 && selectedEffect.mEndRatio != 0) {
					ScriptItem outScriptItem = inScriptItem.clone();
					outScriptItem.setEffect(selectedEffect.clone());
					retScripts.add(outScriptItem);
					// mStartRatio holds the layer number, so the regular layer with that number is
					// skipped below.
					usedLayer = (int) selectedEffect.mStartRatio;
				}
			}
		} else if (aCutAttribute == CUT_ATTRIBUTE_LAST) {
			Choice selected = selectAmong(CHOICE_LAST_CUT_OVERLAY_EFFECT, 0, 0);
			if (selected != null && selected.getObject() instanceof Effect) {
				Effect selectedEffect = (Effect) selected.getObject();
				selectedEffect.mDuration = availableDuration;
				if (selectedEffect.mType == 8192
                 && selectedEffect.mEndRatio != 0) {
					ScriptItem outScriptItem = inScriptItem.clone();
					outScriptItem.setEffect(selectedEffect.clone());
					retScripts.add(outScriptItem);
					usedLayer = (int) selectedEffect.mStartRatio;
				}
			}
		}

		// Each layer draws on its own. A layer that an overlay already took still draws, but its
		// result is dropped.
		Choice selected = selectAmong(CHOICE_LAYER_0, 0, 0);
		if (selected != null && usedLayer != 0
         && selected.getObject() instanceof Effect) {
			Effect selectedEffect = (Effect) selected.getObject();
			selectedEffect.mDuration = availableDuration;
			if (selectedEffect.mType == 8192
             && selectedEffect.mEndRatio != 0) {
				ScriptItem outScriptItem = inScriptItem.clone();
				outScriptItem.setEffect(selectedEffect.clone());
				retScripts.add(outScriptItem);
			}
		}
		selected = selectAmong(CHOICE_LAYER_1, 0, 0);
		if (selected != null && usedLayer != 1
         && selected.getObject() instanceof Effect) {
			Effect selectedEffect = (Effect) selected.getObject();
			selectedEffect.mDuration = availableDuration;
			if (selectedEffect.mType == 8192
             && selectedEffect.mEndRatio != 0) {
				ScriptItem outScriptItem = inScriptItem.clone();
				outScriptItem.setEffect(selectedEffect.clone());
				retScripts.add(outScriptItem);
			}
		}
		selected = selectAmong(CHOICE_LAYER_2, 0, 0);
		if (selected != null && usedLayer != 2
         && selected.getObject() instanceof Effect) {
			Effect selectedEffect = (Effect) selected.getObject();
			selectedEffect.mDuration = availableDuration;
			if ((selectedEffect.mType == 8192)
             && (selectedEffect.mEndRatio != 0)) {
				ScriptItem outScriptItem = inScriptItem.clone();
				outScriptItem.setEffect(selectedEffect.clone());
				retScripts.add(outScriptItem);
			}
		}
		return retScripts;
	}

	/**
	 * Decorate the Cut or one of Cuts of MPOV video with proper MPOV commands,
	 * including view switching and rect/roi transformation and scrolling.
	 * 
	 * @param aCutPlusALook: A cut with a Look where the look may or may not be a
	 *            cut.
	 * @return MPOV commands of the aCutPlusALook.
	 */
	private ArrayList<ScriptItem> decorateMpovCut(ArrayList<ScriptItem> aCutPlusALook) {
		// Handles only MPOV sources (final type 96) with at least two views in the layout. For
		// anything else it returns null, and decorateACut tries other decoration.
		ArrayList<ScriptItem> retScripts = null;
		if (mCutSourceFinalType == 96) {
			if (mNumberInLayout >= 2) { // Has at least 2 MPOV views in layout.
				retScripts = new ArrayList<ScriptItem>();
			} else { // Has one single MPOV view
				retScripts = null;
			}
		} else {
			retScripts = null;
		}

		if (retScripts != null) {
			ScriptItem inScriptItem = aCutPlusALook.get(0).clone();
			inScriptItem.getTransition().mType = 0;

			long availableStart = aCutPlusALook.get(0).getTimeStamp();
			long availableEnd = aCutPlusALook.get(aCutPlusALook.size() - 1).getTimeStamp();
			int availableDuration = (int) ((availableEnd - availableStart) / 1000);
			// Without a layout the empty list is still returned, so the cut counts as
			// MPOV-decorated but gets no commands.
			if (mMpovLayout != null) {

				// Set transition
				ScriptItem outScriptItem = inScriptItem.clone();
				// Transition 129 spans the whole cut, in milliseconds.
				Transition transition = new Transition(129, availableDuration, 0);
				outScriptItem.setTransition(transition);
				retScripts.add(outScriptItem);

				// Move dynamic regions to the pre-determined positions
				outScriptItem = inScriptItem.clone();
				MpovCommand mpovCommand = new MpovCommand(4, 0);
				outScriptItem.setMpovCommand(mpovCommand);
				retScripts.add(outScriptItem);

				// One command per view, with the view's id and its start and end points. All items
				// share the head's timestamp, and the stable sort in decorateACut keeps this
				// order.
				int cnt = 0;
				for (cnt = 0; cnt < mMpovLayout.getMpovViewNumber(); cnt++) {
					MpovView mpovView = mMpovLayout.getMpovView(cnt);
					outScriptItem = inScriptItem.clone();
					MpovCommand mpovCommand1 = new MpovCommand(
																8,
																mpovView.getId(),
																0,
																mpovView.getStartPoint().x,
																mpovView.getStartPoint().y,
																mpovView.getEndPoint().x,
																mpovView.getEndPoint().y);
					outScriptItem.setMpovCommand(mpovCommand1);
					retScripts.add(outScriptItem);
				}

				// Anyway, rearrange the layout at the start of scrolling.

				outScriptItem = inScriptItem.clone();
				MpovCommand mpovCommand1 = new MpovCommand(4, 1);
				outScriptItem.setMpovCommand(mpovCommand1);
				retScripts.add(outScriptItem);

				// Only main views get a type 1 command carrying the cut duration.
				for (cnt = 0; cnt < mMpovLayout.getMpovViewNumber(); cnt++) {
					MpovView cntMpovView = mMpovLayout.getMpovView(cnt);
					if (cntMpovView.isMainView()) {
						outScriptItem = inScriptItem.clone();
						MpovCommand mpovCommand2 = new MpovCommand(
																	1,
																	cntMpovView.getId(),
																	availableDuration);
						outScriptItem.setMpovCommand(mpovCommand2);
						retScripts.add(outScriptItem);
					}
				}
			}
		}
		return retScripts;
	}

	/**
	 * Adds one effect-only item at the head for non-video cuts whose hint is 5 or 6. Returns null
	 * otherwise, or when the cut has no length.
	 */
	private ArrayList<ScriptItem> decorateCutWithFakeDuoEffect(ArrayList<ScriptItem> aCutPlusALook) {
		ArrayList<ScriptItem> retScripts = null;

		if (mCutSourceFinalType == 64) {
			retScripts = null;
		} else {
			ScriptItem inScript = aCutPlusALook.get(0);
			ScriptItem outScript = aCutPlusALook.get(aCutPlusALook.size() - 1);
			// Microseconds; the effect below gets the same span in milliseconds.
			int duration = (int) (outScript.getTimeStamp() - inScript.getTimeStamp());
			if (duration <= 0) {
				Log.d(TAG, "decorateCutWithFakeDuoEffect, @@a but duration=0");
				retScripts = null;
			} else {
				int effectId = 0;
				retScripts = new ArrayList<ScriptItem>();
				// Hint 5 maps to effect 69 and hint 6 to effect 70; other hints add nothing.
				switch (mCutSourceHintType) {
					case 5:
						effectId = 69;
						Log.d(TAG, "decorateCutWithFakeDuoEffect, sketch");
						break;

					case 6:
						effectId = 70;
						Log.d(TAG, "decorateCutWithFakeDuoEffect, speedy");
						break;
					default:
						retScripts = null;
						Log.d(TAG, "decorateCutWithFakeDuoEffect, none");
						break;
				}
				if (retScripts != null && effectId != 0) {
					ScriptItem newScript = inScript.clone();
					newScript.setEffect(new Effect(effectId, duration / 1000));
					newScript.setMediaSource(createEmptyMediaSource());
					newScript.setTransition(createEmptyTransition());
					newScript.setMpovCommand(createEmptyMpovCommand());
					newScript.setDefaultTemplate(mTemplate);
					retScripts.add(newScript);
				} else {
					retScripts = null;
				}
			}
		}
		return retScripts;
	}

	private ArrayList<ScriptItem> decorateCutWithPattern(ArrayList<ScriptItem> aCutPlusALook) {
		// choiceType stays -1 for sources that are neither image nor video. getCandidates has no
		// table for -1, so selectAmong returns null and no set is used.
		int choiceType = -1;
		if (mCutSourceFinalType == 32) {
			choiceType = CHOICE_IMAGE_EFFECT_SET;
		} else if (mCutSourceFinalType == 64) {
			choiceType = CHOICE_VIDEO_EFFECT_SET;
		}
		// numBeats is the full list size, so only sets with one place per item, closing head
		// included, qualify.
		Choice selected = selectAmong(choiceType, 0, aCutPlusALook.size());
		ArrayList<ScriptItem> retScripts = null;
		if (selected == null) {
			retScripts = null;
		} else {
			retScripts = new ArrayList<ScriptItem>();
			// placeArray[i] is how many set effects go at item i. Effects are taken from the set
			// in order, so the set must hold at least as many effects as the places add up to.
			int[] placeArray = selected.getPlaceArray();
			Effect[] selectedEffects = (Effect[]) selected.getObject();
			int effectIndex = 0;

			for (int i = 0; i < placeArray.length; i++) {
				ScriptItem inScript = aCutPlusALook.get(i);
				// The closing head is not emitted; effects placed at it go on clones instead.
				if (i < placeArray.length - 1) {
					retScripts.add(inScript);
				}
				for (int j = 0; j < placeArray[i]; j++) {
					Effect clonedEffect = selectedEffects[effectIndex].clone();
					effectIndex++;
					boolean canUseInScript = false;
					// Item 0 takes the first effect itself if it has none yet, and each middle
					// item takes its first effect itself. All other effects go on clones with an
					// empty transition at that item's timestamp.
					if (i == 0) {
						if (inScript.getEffect().mType == 0) {
							canUseInScript = true;
						} else {
							canUseInScript = false;
						}
					} else {
						if (i > 0 && i < placeArray.length - 1 && j == 0) {
							canUseInScript = true;
						} else {
							canUseInScript = false;
						}
					}
					if (canUseInScript) {
						inScript.setEffect(clonedEffect);
					} else {
						ScriptItem newScript = inScript.clone();
						newScript.setTransition(createEmptyTransition());
						newScript.setEffect(clonedEffect);
						retScripts.add(newScript);
					}
				}
			}

			// Each emitted item is fitted between its own timestamp and that of the next emitted
			// item, in insertion order; the last emitted item keeps its timing. Example with
			// places {1, 1, 1} on [head, a, next head] and type 1 effects: the head is stretched
			// up to a, a up to the next head, and the clone at the next head is left as is.
			if (retScripts.size() > 1) {
				for (int cnt = 0; cnt < retScripts.size() - 1; cnt++) {
					adjustEffectTiming(retScripts.get(cnt), retScripts.get(cnt).getTimeStamp(),
							retScripts.get(cnt + 1).getTimeStamp());
				}
			}
		}
		return retScripts;
	}

	/**
	 * Decorate a Look with a transition script.
	 * 
	 * @param curScript This is the script item how current (part of the) look is
	 *            rendered.
	 * @param nextScript This is the script item to give information when current
	 *            look goes to end. The prominent use is to get the timestamp for
	 *            the end when current transition is created.
	 * @param isFirstTransition the original transition is kept for the first cut
	 */
	private ArrayList<ScriptItem> decorateTransitionLook(
			ScriptItem curScript,
			ScriptItem nextScript,
			boolean isFirstTransition) {
		// Non-heads yield an empty list here; decorateNonTransitionLook handles them.
		boolean curIsTransition = (curScript.getTransition().mType != 0); // true for having transition
		ArrayList<ScriptItem> retScripts = new ArrayList<ScriptItem>();

		long availableStart = curScript.getTimeStamp();
		long availableEnd = nextScript.getTimeStamp();
		long availableDuration = availableEnd - availableStart;

		if (curIsTransition) {

			ScriptItem tempScript = curScript.clone();
			retScripts.add(tempScript); // retScripts is not correct yet. But
										// following adjustments comes on
										// tempScript. Therefore, it is fine to
										// add it on retScripts
			Choice selected = selectAmong(CHOICE_TRANSITION, availableDuration, 0);
			// The transition is drawn even for the first cut, which updates the previous
			// transition, but it is applied only to later cuts. A null entry or type 0 keeps the
			// head's own transition.
			if (selected != null && !isFirstTransition) {
				Transition selectedTrans = (Transition) selected.getObject();
				if (selectedTrans != null && selectedTrans.mType != 0) {
					tempScript.setTransition(selectedTrans.clone());
					adjustTransitionDuration(tempScript, nextScript.getTimeStamp());
				}
			}
			// Only heads whose final transition type is 1, 3, 65, 1025 or 4097 also get an effect,
			// fitted to the span up to the next item.
			if (tempScript.getTransition().mType == 1
					|| tempScript.getTransition().mType == 3
					|| tempScript.getTransition().mType == 65
					|| tempScript.getTransition().mType == 1025
					|| tempScript.getTransition().mType == 4097) {
				Effect selectedEffect = selectEffect(availableDuration, curIsTransition);
				if (selectedEffect != null && selectedEffect.mType != 0) {
					tempScript.setEffect(selectedEffect.clone());
					adjustEffectTiming(tempScript, availableStart, availableEnd);
				}
			}
		}
		return retScripts;
	}

	/**
	 * Decorate a Look without a transition script.
	 * 
	 * @param curScript This is the script item how current (part of the) look is
	 *            rendered.
	 * @param nextScript This is the script item to give information when current
	 *            look goes to end. The prominent use is to get the timestamp for
	 *            the end when current transition is created.
	 */
	private ArrayList<ScriptItem> decorateNonTransitionLook(
			ScriptItem curScript,
			ScriptItem nextScript) {
		boolean curIsTransition = (curScript.getTransition().mType != 0); // true for having transition
		ArrayList<ScriptItem> retScripts = new ArrayList<ScriptItem>();

		long availableStart = curScript.getTimeStamp();
		long availableEnd = nextScript.getTimeStamp();
		long availableDuration = availableEnd - availableStart;

		// Non-head items are returned themselves and decorated in place; heads yield nothing.
		if (!curIsTransition) {
			retScripts.add(curScript);
		}
		Effect selectedEffect  = null;
		if (!curIsTransition) {
			// isTransition is false here, so image items draw from the single-effect table and
			// never advance an effect sequence.
			selectedEffect  = selectEffect(availableDuration, curIsTransition);
		}

		if (selectedEffect != null && selectedEffect.mType != 0) {
			curScript.setEffect(selectedEffect.clone());
			adjustEffectTiming(curScript, availableStart, availableEnd);
		}
		return retScripts;
	}

	/**
	 * Decorate a Look and a transition script after this look.
	 * 
	 * @param curScript This is the script item how current (part of the) look is
	 *            rendered.
	 * @param nextScript This is the script item to give information when current
	 *            look goes to end. The prominent use is to get the timestamp for
	 *            the end when current transition is created.
	 */
	private ArrayList<ScriptItem> decorateLook(ScriptItem curScript, ScriptItem nextScript) {
		// Decorates the item in place and returns it. For image heads it also adds an
		// enhancing-effect clone when enhancing is on and no transition was drawn.
		boolean curIsTransition = (curScript.getTransition().mType != 0); // true for having transition
		ArrayList<ScriptItem> retScripts = new ArrayList<ScriptItem>();
		retScripts.add(curScript);

		long availableStart = curScript.getTimeStamp();
		long availableEnd = nextScript.getTimeStamp();
		long availableDuration = availableEnd - availableStart;
		Transition selectedTrans = null;

		// Only image heads get a drawn transition here.
		if (curIsTransition && mCutSourceFinalType == 32) {
			Choice selected = selectAmong(CHOICE_TRANSITION, availableDuration, 0);
			if (selected != null) {
				selectedTrans = (Transition) selected.getObject();
				if (selectedTrans != null && selectedTrans.mType != 0) {
					curScript.setTransition(selectedTrans.clone());
					adjustTransitionDuration(curScript, nextScript.getTimeStamp());
				}
			}
		}

		Effect selectedEffect = null;
		// With ENHANCE_TRANSITION off, this branch never runs, so heads get no effect in this
		// method.
		if (ENHANCE_TRANSITION
                && curIsTransition
                && mCutSourceFinalType == 32
                && selectedTrans == null) {
			Choice selected = selectAmong(CHOICE_ENHANCING_EFFECT, availableDuration, 0);
			if (selected != null) {
				selectedEffect = (Effect) selected.getObject();
				if (selectedEffect != null && selectedEffect.mType != 0) {
					ScriptItem newScript = curScript.clone();
					newScript.setTransition(createEmptyTransition());
					newScript.setEffect(selectedEffect.clone());
					retScripts.add(newScript);
				}
			}
		} else if (!curIsTransition) {
			Choice selected = null;
			// Non-heads get a long, image or video effect by source type, as in selectEffect but
			// without sequences.
			if (availableDuration > 0) {
				if (ENABLE_LONG_EFFECT
                        && availableDuration > 1200000) {
					selected = selectAmong(CHOICE_LONG_EFFECT, availableDuration, 0);
				} else if (mCutSourceFinalType == 32) {
					selected = selectAmong(CHOICE_IMAGE_EFFECT, availableDuration, 0);
				} else if (mCutSourceFinalType == 64) {
					selected = selectAmong(CHOICE_VIDEO_EFFECT, availableDuration, 0);
				}
			}
			if (selected != null) {
				selectedEffect = (Effect) selected.getObject();
			}
		}

		if (selectedEffect != null && selectedEffect.mType != 0) {
			curScript.setEffect(selectedEffect.clone());
			adjustEffectTiming(curScript, availableStart, availableEnd);
		}
		return retScripts;
	}

	/**
	 * <pre>
	 * Interface to decorate a cut
	 * This interface applies the so-called partial show pattern to decorate a cut. 
	 * Such pattern includes 5 consecutive script items of Image: it has one 
	 * Transition and 4 Effects. This method sets a partial show effect on the first
	 * script item and on the middle three script items.
	 * 
	 * @param inScriptsORG 5 script items which has a Transition script item and 4 Effects
	 *  
	 * @return a new script to show the photo partially
	 * </pre>
	 */
	private ArrayList<ScriptItem> decorateCutWithPartialShow(ArrayList<ScriptItem> inScriptsORG) {

		// Expects at least five items. The first effect's duration comes from items 0 and 4, and
		// item 4 is not emitted.
		Log.i(TAG, "decorateACutWithPartialShowPattern()");

		ArrayList<ScriptItem> retScripts = new ArrayList<ScriptItem>();
		// A new list holding the same item objects, so effects set below change the caller's
		// items.
		ArrayList<ScriptItem> inScripts = new ArrayList<ScriptItem>();
		// copy the list of scripts
		for (ScriptItem si : inScriptsORG) {
			inScripts.add(si);
		}

		long availableStart;
		long availableEnd;
		int totalAvailableDuration;

		// Get totalAvailableDuration of 5 scripts
		availableStart = inScripts.get(0).getTimeStamp();
		availableEnd = inScripts.get(4).getTimeStamp();
		// Example: item 0 at 0 and item 4 at 6,000,000 µs give 6000 ms for the first effect.
		totalAvailableDuration = (int) ((availableEnd - availableStart) / 1000);
		Log.d(TAG, "[kyleeffect] totalAvailableDuration  = " + totalAvailableDuration);

		// Add first cut
		retScripts.add(inScripts.get(0));
		// Set ease Starting
		Effect firstEffect = new Effect(
										256,
										totalAvailableDuration,
										0f,
										3f,
										0,
										0,
										0,
										0);

		// If the first item already has an effect, the new one goes on a clone with an empty
		// transition so that both effects stay.
		if (inScripts.get(0).getEffect().mType != 0) {
			ScriptItem newScript = inScripts.get(0).clone();
			newScript.setTransition(createEmptyTransition());
			newScript.setEffect(firstEffect);
			retScripts.add(newScript);
		} else {
			inScripts.get(0).setEffect(firstEffect);
		}
		// Decorate other three scripts items and adjust EffectTiming
		for (int i = 1; i < inScripts.size() - 1; i++) {
			availableStart = inScripts.get(i).getTimeStamp();
			availableEnd = inScripts.get(i + 1).getTimeStamp();

			retScripts.add(inScripts.get(i));
			inScripts.get(i).setEffect(new Effect(256, 0, 1f, i, 0, 0, 0, 0));
			adjustEffectTiming(inScripts.get(i), availableStart, availableEnd);
		}

		return retScripts;
	}

	/**
	 * Maps a kind to its table and returns null for unknown kinds. With IS_5PLUS on, image and
	 * video effects use separate tables and the sequence table can be reached; otherwise both
	 * effect kinds share the image table.
	 */
	private Choice[] getCandidates(int choiceType) {
		Choice[] candidates = null;
		if (choiceType == CHOICE_TRANSITION) {
			candidates = mTransitionCandidates;
		} else if (choiceType == CHOICE_IMAGE_EFFECT_SET) {
			candidates = mImageEffectSetCandidates;
		} else if (choiceType == CHOICE_VIDEO_EFFECT_SET) {
			candidates = mVideoEffectSetCandidates;
		} else if (choiceType == CHOICE_LAYER_0) {
			candidates = mLayer0Candidates;
		} else if (choiceType == CHOICE_LAYER_1) {
			candidates = mLayer1Candidates;
		} else if (choiceType == CHOICE_LAYER_2) {
			candidates = mLayer2Candidates;
		} else if (choiceType == CHOICE_FIRST_CUT_OVERLAY_EFFECT) {
			candidates = mFirstCutOverlayEffectCandidates;
		} else if (choiceType == CHOICE_LAST_CUT_OVERLAY_EFFECT) {
			candidates = mLastCutOverlayEffectCandidates;
		} else if (choiceType == CHOICE_ENHANCING_EFFECT) {
			candidates = mEnhancingEffectCandidates;
		} else if (choiceType == CHOICE_LONG_EFFECT) {
			candidates = mLongEffectCandidates;
		} else {
			if (IS_5PLUS) {
				if (choiceType == CHOICE_IMAGE_EFFECT) {
					candidates = mImageEffectCandidates;
				} else if (choiceType == CHOICE_VIDEO_EFFECT) {
					candidates = mVideoEffectCandidates;
				} else if (choiceType == CHOICE_IMAGE_EFFECT_PATENT) {
					candidates = mImageEffectPatentCandidates;
				}
			} else if (choiceType == CHOICE_IMAGE_EFFECT ||
					   choiceType == CHOICE_VIDEO_EFFECT) {
				candidates = mImageEffectCandidates;
			}
		}
		return candidates;
	}

	private Object getPrevChoice(int choiceType) {
		// Kinds without a slot get -1 here. As an Integer it equals no Choice, so those kinds
		// never block a draw.
		Object prevChoice = -1;
		if (choiceType == CHOICE_TRANSITION) {
			prevChoice = mPrevTransition;
		} else if (choiceType == CHOICE_IMAGE_EFFECT) {
			prevChoice = mPrevImageEffect;
		} else if (choiceType == CHOICE_VIDEO_EFFECT) {
			prevChoice = mPrevVideoEffect;
		} else if (choiceType == CHOICE_IMAGE_EFFECT_SET) {
			prevChoice = mPrevImageEffectSet;
		} else if (choiceType == CHOICE_VIDEO_EFFECT_SET) {
			prevChoice = mPrevVideoEffectSet;
		} else if (choiceType == CHOICE_LAYER_0
				|| choiceType == CHOICE_LAYER_1
				|| choiceType == CHOICE_LAYER_2
				|| choiceType == CHOICE_FIRST_CUT_OVERLAY_EFFECT
				|| choiceType == CHOICE_LAST_CUT_OVERLAY_EFFECT) {
			// Layers do not avoid repeating the previous choice
			prevChoice = dummyChoice;
		} else if (choiceType == CHOICE_ENHANCING_EFFECT) {
			prevChoice = mPrevEnhancingEffect;
		} else if (choiceType == CHOICE_LONG_EFFECT) {
			prevChoice = mPrevLongEffect;
		} else {
			if (IS_5PLUS) {
				if (choiceType == CHOICE_IMAGE_EFFECT) {
					prevChoice = mPrevImageEffect;
				} else if (choiceType == CHOICE_VIDEO_EFFECT) {
					prevChoice = mPrevVideoEffect;
				} else if (choiceType == CHOICE_IMAGE_EFFECT_PATENT) {
					prevChoice = mPrevImageEffectPatent;
				}
			} else if (choiceType == CHOICE_IMAGE_EFFECT ||
					   choiceType == CHOICE_VIDEO_EFFECT) {
				prevChoice = mPrevImageEffect;
			}
		}
		return prevChoice;
	}

	/**
	 * Layer and overlay kinds store nothing, which matches getPrevChoice returning dummyChoice for
	 * them.
	 */
	private void setPrevChoice(int choiceType, Choice selected) {
		if (choiceType == CHOICE_TRANSITION) {
			mPrevTransition = selected;
		} else if (choiceType == CHOICE_IMAGE_EFFECT_SET) {
			mPrevImageEffectSet = selected;
		} else if (choiceType == CHOICE_VIDEO_EFFECT_SET) {
			mPrevVideoEffectSet = selected;
		} else if (choiceType == CHOICE_ENHANCING_EFFECT) {
			mPrevEnhancingEffect = selected;
		} else if (choiceType == CHOICE_LONG_EFFECT) {
			mPrevLongEffect = selected;
		}
		// Runs after the chain above: the image, video and sequence kinds are stored here.
		if (IS_5PLUS) {
			if (choiceType == CHOICE_IMAGE_EFFECT) {
				mPrevImageEffect = selected;
			} else if (choiceType == CHOICE_VIDEO_EFFECT) {
				mPrevVideoEffect = selected;
			} else if (choiceType == CHOICE_IMAGE_EFFECT_PATENT) {
				mPrevImageEffectPatent = selected;
			}
		} else if (choiceType == CHOICE_IMAGE_EFFECT ||
				   choiceType == CHOICE_VIDEO_EFFECT) {
			mPrevImageEffect = selected;
		}
	}

	/**
	 * Null for themes whose branch in initForTheme sets no config.
	 */
	public EffectConfig getEffectConfig() {
		return mEffectConfig;
	}
}
