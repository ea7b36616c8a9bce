/*
 * Builds and holds the tree of editing presets for the photo editor. A root CategoryGroup holds
 * category groups, which hold sub-groups and leaf presets; each leaf carries an id, name and icon
 * resources, an editor, and often one or more effects taken from EffectStore. Callers set the two
 * bit masks with setEffectPresetEnabled and setSupportItemShowAndDisable, then call load once, and
 * the category constructors read those masks and some device checks to decide which presets exist.
 * After loading, getPresetById and getPreset find presets by id, and release frees thumbnails. The
 * custom adjustment presets also read their values from XML attributes and push grouped effect
 * values into a MorphoImageFilter in one call.
 */
package com.htc.photoenhancer.utility;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.PhotoEffect.PhotoEffect;
import com.htc.photoenhancer.Effect.EffectStore;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.PhotoEnhancer;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.ThemeCropImageActivity;
import com.htc.photoenhancer.edit.IEditor;
import com.htc.photoenhancer.utility.preset.EffectPresetItemOrder;
import com.morpho.lib.image_filter.MorphoImageFilter;
import com.morpho.lib.image_filter.Rect;

import org.xmlpull.v1.XmlPullParser;

/**
 * Each instance builds its own preset objects in load; the nested preset classes keep no state of
 * their own beyond what their constructors set on each new object.
 */
public class PresetStore {
	/**
	 * Root of the tree. load adds the categories to it in a fixed order, and both lookup methods
	 * start their search here.
	 */
	private CategoryGroup mCategories = new CategoryGroup();
	/**
	 * Set at the very start of load, before EffectStore or any group is touched, so a second load
	 * call returns at once even if the first one threw part-way or used the other mode.
	 */
	private boolean mIsLoaded = false;
	/**
	 * Bit mask read while load builds the categories. Bit 1 adds GifCreatorPreset, bit 2 adds the
	 * three live-retouch presets when isLiveRetouchEnabled also holds, bit 4 adds the dual-lens
	 * presets plus sticker and cut-paste, bit 8 adds JointCapturePreset, and 0x20 adds the crop
	 * group under the transform tools. Groups already built keep the value they were given.
	 */
	private int mEffectGroupPresetFlag = 0;
	/**
	 * Second bit mask. Only its 1 bit is ever tested, and that bit adds the same dual-lens,
	 * sticker and cut-paste presets as bit 4 of mEffectGroupPresetFlag.
	 */
	private int mSupportItemShowAndDisable = 0;

	/**
	 * Invisible root container with id -1. It is never offered for the recently used list.
	 */
	private static class CategoryGroup extends PresetGroup {
		public CategoryGroup() {
			super(-1);
		}

		/**
		 * Every preset class overrides getNewInstance to return a fresh object of its own class
		 * built by its no-argument constructor, so whatever that constructor adds is all a new
		 * instance gets.
		 */
		@Override
		protected Preset getNewInstance() {
			return new CategoryGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}

	/**
	 * Base of the five dual-lens presets, ids 8001, 8002, 8004, 8005 and 8006. They add no effect,
	 * only a name, an icon and an editor, and they may enter the recently used list.
	 */
	public static abstract class AbsDualLensPreset extends Preset {

		public AbsDualLensPreset(long id) {
			super(id);
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	/**
	 * Added to the effect group only when bit 4 of the effect flag or bit 1 of the support mask is
	 * set.
	 */
	public static class UfoucsPreset extends AbsDualLensPreset {

		public UfoucsPreset() {
			super(8001);
			setNameResId(R.string.photo_enhancer_effect3d_boken);
			setIconResId(R.drawable.effects_icon_bokeh);
			setEditor(new PhotoEnhancer.UfocusEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new UfoucsPreset();
		}
	}

	public static class ForegrounderPreset extends AbsDualLensPreset {

		public ForegrounderPreset() {
			super(8002);
			setNameResId(R.string.photo_enhancer_effect3d_backgroundfilter);
			setIconResId(R.drawable.effects_icon_background_filter);
			setEditor(new PhotoEnhancer.ForegrounderEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new ForegrounderPreset();
		}
	}

	public static class DimensionPlusPreset extends AbsDualLensPreset {

		public DimensionPlusPreset() {
			super(8004);
			setNameResId(R.string.photo_enhancer_effect3d_macro);
			setIconResId(R.drawable.effects_icon_3d_macro);
			setEditor(new PhotoEnhancer.DimensionPlusEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new DimensionPlusPreset();
		}
	}

	/**
	 * StickerPreset and CutPastePreset go into the photo booth group instead of the effect group,
	 * under the same flag test as the other dual-lens presets.
	 */
	public static class StickerPreset extends AbsDualLensPreset {

		public StickerPreset() {
			super(8005);
			setNameResId(R.string.photo_enhancer_effect3d_stickers);
			setIconResId(R.drawable.effects_icon_sticker);
			setEditor(new PhotoEnhancer.StickerEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new StickerPreset();
		}
	}

	public static class CutPastePreset extends AbsDualLensPreset {

		public CutPastePreset() {
			super(8006);
			setNameResId(R.string.photo_enhancer_effect3d_composite);
			setIconResId(R.drawable.effects_icon_cut_n_paste);
			setEditor(new PhotoEnhancer.CutPasteEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new CutPastePreset();
		}
	}

	/**
	 * The presets from here to ShapeMaskPreset extend Preset directly. Each has a fixed id and its
	 * own editor, adds no effect, and allows the recently used list.
	 */
	public static class GifCreatorPreset extends Preset {

		public GifCreatorPreset() {
			super(10001);
			setNameResId(R.string.retouch_effect_gif_creator);
			setIconResId(R.drawable.effects_icon_gif_creator);
			setEditor(new PhotoEnhancer.GifCreatorEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new GifCreatorPreset();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	/**
	 * SequenceShotPreset, AlwaysSmilePreset and ObjectRemovalPreset each get their own
	 * PhotoEnhancer.LiveRetouchEditor object and differ only in id, name and icon. They exist only
	 * when flag bit 2 is set and isLiveRetouchEnabled returns true.
	 */
	public static class SequenceShotPreset extends Preset {

		public SequenceShotPreset() {
			super(9001);
			setNameResId(R.string.retouch_effect_time_break);
			setIconResId(R.drawable.effects_icon_time_breakin);
			setEditor(new PhotoEnhancer.LiveRetouchEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new SequenceShotPreset();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	public static class AlwaysSmilePreset extends Preset {

		public AlwaysSmilePreset() {
			super(9002);
			setNameResId(R.string.retouch_effect_group_retouch);
			setIconResId(R.drawable.effects_icon_group_retouch);
			setEditor(new PhotoEnhancer.LiveRetouchEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new AlwaysSmilePreset();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	public static class ObjectRemovalPreset extends Preset {

		public ObjectRemovalPreset() {
			super(9003);
			setNameResId(R.string.retouch_effect_object_removal);
			setIconResId(R.drawable.effects_icon_object_removal);
			setEditor(new PhotoEnhancer.LiveRetouchEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new ObjectRemovalPreset();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	/**
	 * Added to the photo booth group only when bit 8 of the effect flag is set.
	 */
	public static class JointCapturePreset extends Preset {

		public JointCapturePreset() {
			super(10003);
			setNameResId(R.string.photo_enhancer_effect_crop_me_in);
			setIconResId(R.drawable.effects_icon_joint_capture);
			setEditor(new PhotoEnhancer.JointCaptureEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new JointCapturePreset();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	public static class FaceMorphPreset extends Preset {

		public FaceMorphPreset() {
			super(10002);
			setNameResId(R.string.photo_enhancer_effect_face_fusion);
			setIconResId(R.drawable.effects_icon_face_morph);
			setEditor(new PhotoEnhancer.FaceFusionEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new FaceMorphPreset();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	public static class PrismaticPreset extends Preset {

		public PrismaticPreset() {
			super(10004);
			setNameResId(R.string.photo_enhancer_effect_prismatic);
			setIconResId(R.drawable.effects_icon_prismatic);
			setEditor(new PhotoEnhancer.PrismaticEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new PrismaticPreset();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	public static class DoubleExposurePreset extends Preset {

		public DoubleExposurePreset() {
			super(10005);
			setNameResId(R.string.photo_enhancer_effect_double_exposure);
			setIconResId(R.drawable.effects_icon_double_exposure);
			setEditor(new PhotoEnhancer.DoubleExposureEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new DoubleExposurePreset();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	public static class PhotoMaskPreset extends Preset {

		public PhotoMaskPreset() {
			super(10006);
			setNameResId(R.string.photo_enhancer_effect_photo_mask);
			setIconResId(R.drawable.effects_icon_photo_masking);
			setEditor(new PhotoEnhancer.PhotoMaskEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new PhotoMaskPreset();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	public static class ElementsPreset extends Preset {

		public ElementsPreset() {
			super(10007);
			setNameResId(R.string.pe_elements);
			setIconResId(R.drawable.effects_icon_four_season);
			setEditor(new PhotoEnhancer.ElementsEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new ElementsPreset();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	public static class ShapeMaskPreset extends Preset {

		public ShapeMaskPreset() {
			super(10008);
			setNameResId(R.string.photo_enhancer_effect_shape_mask);
			setIconResId(R.drawable.effects_icon_shape_masking);
			setEditor(new PhotoEnhancer.ShapeMaskEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new ShapeMaskPreset();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	/**
	 * Base of the eleven named filters, OriginalPreset and the ten custom adjustments. These stay
	 * out of the recently used list, while FilterPresetGroup, which holds them, is allowed in.
	 */
	private static abstract class FilterPreset extends Preset {
		public FilterPreset(long id) {
			super(id);
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}

	/**
	 * Sub-group 3001 under the filter group, holding the ten adjustment presets. The second
	 * constructor takes another id but still sets the custom name and a FilterEditor.
	 */
	public static class NewCustomPresetGroup extends PresetGroup {
		public NewCustomPresetGroup() {
			this(3001);
		}

		public NewCustomPresetGroup(long presetId) {
			super(presetId);
			setNameResId(R.string.photo_enhancer_preset_name_custom);
			setEditor(new PhotoEnhancer.FilterEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new NewCustomPresetGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}

	/**
	 * Category 9, added last by load. It is added with no children.
	 */
	private static class RecentlyUsedGroup extends PresetGroup {
		public RecentlyUsedGroup() {
			super(9);
			setEditor(new PhotoEnhancer.RecentlyUsedGroupEditor());
			setIconResId(R.drawable.icon_btn_postpone_light);
		}

		@Override
		protected Preset getNewInstance() {
			return new RecentlyUsedGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}

	/**
	 * Category 7. The private constructor sets only the editor and icon, so getNewInstance makes
	 * an empty group; the public one also fills it.
	 */
	private static class PhotoBoothPresetGroup extends PresetGroup {
		private PhotoBoothPresetGroup() {
			super(7);
			setEditor(new PhotoEnhancer.PhotoBoothGroupEditor());
			setIconResId(R.drawable.icon_btn_photo_booth_light);
		}

		/**
		 * Children in order: sticker and cut-paste when flag bit 4 or support bit 1 is set, the
		 * frame group always, the drawing board only when DisplayUtil.isAboveQHD is true, and
		 * joint capture with flag bit 8. For example, flag 8 and support 0 where isAboveQHD is
		 * false give just the frame group and then JointCapturePreset.
		 */
		public PhotoBoothPresetGroup(Context context, int flag, int isSupportItemShowAndDisable) {
			this();
			if ((flag & 4) != 0 || (isSupportItemShowAndDisable & 1) != 0) {
				addPreset(new StickerPreset());
				addPreset(new CutPastePreset());
			}
			addPreset(new FramePresetGroup());
			if (isDrawingBoardEnabled(context)) {
				addPreset(new DrawingBoardPreset());
			}
			if ((flag & 8) != 0) {
				addPreset(new JointCapturePreset());
			}
		}

		@Override
		protected Preset getNewInstance() {
			return new PhotoBoothPresetGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}

	/**
	 * Category 6 holding the filter group, the transform tool group and red-eye removal, in that
	 * order.
	 */
	private static class BasicEditsPresetGroup extends PresetGroup {
		private BasicEditsPresetGroup() {
			super(6);
			setEditor(new PhotoEnhancer.BasicEditsGroupEditor());
			setIconResId(R.drawable.icon_btn_edit_light);
		}

		/**
		 * The flag is passed on to ToolPresetGroup, which tests only its 0x20 bit.
		 */
		public BasicEditsPresetGroup(Context context, int flag) {
			this();
			addPreset(new FilterPresetGroup(context));
			addPreset(new ToolPresetGroup(context, flag));
			addPreset(new RedEyeRemovalPreset());
		}

		@Override
		protected Preset getNewInstance() {
			return new BasicEditsPresetGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}

	/**
	 * Category 5. Like the other categories it pairs an empty private constructor with a filling
	 * public one.
	 */
	private static class EffectPresetGroup extends PresetGroup {
		private EffectPresetGroup() {
			super(5);
			setEditor(new PhotoEnhancer.EffectGroupEditor());
			setIconResId(R.drawable.icon_btn_effect_light);
		}

		/**
		 * Fills the group in a fixed order: the three dual-lens presets under the same test as the
		 * photo booth group, then six creative presets, then whatever loadBurstSupport appends.
		 * For example, flag 3 with live retouch available gives shape mask through face morph,
		 * then GIF creator, sequence shot, always smile and object removal.
		 */
		public EffectPresetGroup(Context context, int flag, int isSupportItemShowAndDisable) {
			this();
			// dual lens presets
			if ((flag & 4) != 0 || (isSupportItemShowAndDisable & 1) != 0) {
				addPreset(new UfoucsPreset());
				addPreset(new ForegrounderPreset());
				addPreset(new DimensionPlusPreset());
			}
			addPreset(new ShapeMaskPreset());
			addPreset(new PhotoMaskPreset());
			addPreset(new PrismaticPreset());
			addPreset(new DoubleExposurePreset());
			addPreset(new ElementsPreset());
			addPreset(new FaceMorphPreset());
			loadBurstSupport(context, this, flag);
		}

		@Override
		protected Preset getNewInstance() {
			return new EffectPresetGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}

	/**
	 * Category 8. Unlike the other categories its only constructor fills it, so getNewInstance
	 * also returns a group with the six face presets.
	 */
	private static class TouchUpPresetGroup extends PresetGroup {
		public TouchUpPresetGroup() {
			super(8);
			setNameResId(R.string.retouch_effect_beautify);
			setIconResId(R.drawable.effects_icon_beautify);
			setEditor(new PhotoEnhancer.TouchUpGroupEditor());
			setIconResId(R.drawable.icon_btn_beautify_light);
			loadTouchUpPreset(this);
		}

		@Override
		protected Preset getNewInstance() {
			return new TouchUpPresetGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}

	/**
	 * Transform tool group with id 2. The no-argument constructor leaves it empty for
	 * getNewInstance.
	 */
	private static class ToolPresetGroup extends PresetGroup {
		public ToolPresetGroup() {
			super(2);
			setEditor(new PhotoEnhancer.ToolGroupEditor());
			setNameResId(R.string.main_footer_btn_name_transform);
			setIconResId(R.drawable.effects_icon_transform);
		}

		/**
		 * The order is rotate, then the crop group when bit 0x20 is set, then flip and straighten.
		 * For example, flag 0x20 gives rotate, crop, flip, straighten, and flag 0 gives rotate,
		 * flip, straighten.
		 */
		public ToolPresetGroup(Context context, int flag) {
			this();
			Preset preset = new RotatePreset();
			addPreset(preset);
			if ((flag & 0x20) != 0) {
				PresetGroup presetGroup = new CropPresetGroup();
				addPreset(presetGroup);
			}
			preset = new FlipPreset();
			addPreset(preset);

			preset = new StraightenPreset();
			addPreset(preset);
		}

		@Override
		protected Preset getNewInstance() {
			return new ToolPresetGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}

	/**
	 * Filter group with id 0. Its item order starts as a fresh EffectPresetItemOrder and can be
	 * replaced in loadPreset by one loaded through the context.
	 */
	private static class FilterPresetGroup extends PresetGroup {
		private FilterPresetGroup() {
			super(0, new EffectPresetItemOrder());
			setEditor(new PhotoEnhancer.FilterGroupEditor());
			setNameResId(R.string.main_footer_btn_name_effects);
			setIconResId(R.drawable.effects_icon_filters);
		}
		
		public FilterPresetGroup(Context context) {
			this();
			loadPreset(context);
		}
		
		/**
		 * Adds eleven named filters, then the custom sub-group, then the ten adjustments into that
		 * sub-group.
		 */
		private void loadPreset(Context context) {
			Preset pst = new NoirinPreset();
			addPreset(pst);

			pst = new JardiniaPreset();
			addPreset(pst);

			pst = new SaturaPreset();
			addPreset(pst);

			pst = new WindmerePreset();
			addPreset(pst);

			pst = new LosdalesPreset();
			addPreset(pst);

			pst = new MinnelandPreset();
			addPreset(pst);

			pst = new IslandiaPreset();
			addPreset(pst);

			pst = new SwellingtonPreset();
			addPreset(pst);

			pst = new ForestonPreset();
			addPreset(pst);

			pst = new RosalaPreset();
			addPreset(pst);

			pst = new MuiroPreset();
			addPreset(pst);
			
			// The sub-group is added here before it is filled. It is the same object, so the
			// adjustments added to it below still appear under this group.
			PresetGroup customPresetGroup = new NewCustomPresetGroup();
			addPreset(customPresetGroup);
			
			pst = new AutoEnhancePreset();
			customPresetGroup.addPreset(pst);
			pst = new WhiteBalancePreset();
			customPresetGroup.addPreset(pst);
			pst = new LevelsPreset();
			customPresetGroup.addPreset(pst);
			pst = new ExposurePreset();
			customPresetGroup.addPreset(pst);
			pst = new ContrastPreset();
			customPresetGroup.addPreset(pst);
			pst = new BrightnessPreset();
			customPresetGroup.addPreset(pst);
			pst = new SaturationPreset();
			customPresetGroup.addPreset(pst);
			pst = new SharpnessPreset();
			customPresetGroup.addPreset(pst);
			pst = new NoisePreset();
			customPresetGroup.addPreset(pst);
			pst = new VignettePreset();
			customPresetGroup.addPreset(pst);
			
			// a stored item order replaces the default one only if it has entries
			EffectPresetItemOrder order = new EffectPresetItemOrder();
			order.load(context);
			if (order.getCount() > 0) {
				setPresetItemOrder(order);
			}

		}
		
		@Override
		protected Preset getNewInstance() {
			return new FilterPresetGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	/**
	 * Filter group used only when load is called with isThemeCropLoad true. It shares id 0 and the
	 * name with FilterPresetGroup but has no custom sub-group and no loaded order, and it stays
	 * out of the recently used list.
	 */
	private static class ThemeCropFilterPresetGroup extends PresetGroup {
		private ThemeCropFilterPresetGroup() {
			super(0, new EffectPresetItemOrder());
			setEditor(new PhotoEnhancer.FilterGroupEditor());
			setNameResId(R.string.main_footer_btn_name_effects);
			setIconResId(R.drawable.effects_icon_filters);
		}
		
		public ThemeCropFilterPresetGroup(Context context) {
			this();
			loadPreset(context);
		}
		
		/**
		 * Starts with OriginalPreset and gives every filter a ThemeCropImageActivity.FilterEditor
		 * instead of the default PhotoEnhancer.FilterEditor.
		 */
		private void loadPreset(Context context) {
			Preset pst = new OriginalPreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);
			
			pst = new NoirinPreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);

			pst = new JardiniaPreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);

			pst = new SaturaPreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);

			pst = new WindmerePreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);

			pst = new LosdalesPreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);

			pst = new MinnelandPreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);

			pst = new IslandiaPreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);

			pst = new SwellingtonPreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);

			pst = new ForestonPreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);

			pst = new RosalaPreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);

			pst = new MuiroPreset(new ThemeCropImageActivity.FilterEditor());
			addPreset(pst);
		}
		
		@Override
		protected Preset getNewInstance() {
			return new ThemeCropFilterPresetGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}
	
	/**
	 * Frame group with id 1 holding seven frames. The ids run 4001, 4002, 4003, 4005, 4004, 4006,
	 * 4007, so the list order is not the id order.
	 */
	private static class FramePresetGroup extends PresetGroup {
		public FramePresetGroup() {
			super(1);
			setEditor(new PhotoEnhancer.FrameGroupEditor());
			setNameResId(R.string.main_footer_btn_name_frames);
			setIconResId(R.drawable.effects_icon_photo_frame);

			Preset preset = new PostcardFramePreset();
			addPreset(preset);

			preset = new MemoFramePreset();
			addPreset(preset);

			preset = new MemoriesFramePreset();
			addPreset(preset);

			preset = new SplashFramePreset();
			addPreset(preset);

			preset = new AirMailFramePreset();
			addPreset(preset);

			preset = new MontageFramePreset();
			addPreset(preset);

			preset = new CreaseFramePreset();
			addPreset(preset);
		}

		@Override
		protected Preset getNewInstance() {
			return new FramePresetGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	/**
	 * Crop group with id 5003, placed under the transform tools when bit 0x20 is set. Its
	 * constructor fills it, so getNewInstance also returns the full list.
	 */
	public static class CropPresetGroup extends PresetGroup {
		public CropPresetGroup() {
			super(5003);
			setNameResId(R.string.transform_effect_crop);
			setEditor(new PhotoEnhancer.CropGroupEditor());
			
			Preset preset = new ManualCropPreset();
			addPreset(preset);

			preset = new OriginalRatioCropPreset();
			addPreset(preset);
			
			preset = new Crop1x1Preset();
			addPreset(preset);
			
			preset = new Crop2x3Preset();
			addPreset(preset);

			preset = new Crop3x2Preset();
			addPreset(preset);

			preset = new Crop3x4Preset();
			addPreset(preset);
			
			preset = new Crop4x3Preset();
			addPreset(preset);
			
			// The cover preset is left out whenever PEUtils.isChinaSKU() returns true, so the
			// group has seven or eight entries.
			if (PEUtils.isChinaSKU() == false) {
				preset = new FacebookCoverCropPreset();
				addPreset(preset);
			}
		}

		@Override
		protected Preset getNewInstance() {
			return new CropPresetGroup();
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	/**
	 * Base of the frame presets. Each subclass passes the same number as its preset id and as its
	 * FrameEffect id, so the two must match when a frame is added.
	 */
	private static abstract class FramePreset extends Preset {
		public FramePreset(long id) {
			super(id);
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}

	public static class PostcardFramePreset extends FramePreset {
		public PostcardFramePreset() {
			super(4001);
			setNameResId(R.string.photo_enhancer_frame_postcard);
			setEditor(new PhotoEnhancer.FrameEditor());
			addEffect(new EffectStore.FrameEffect(4001));
		}

		@Override
		protected Preset getNewInstance() {
			return new PostcardFramePreset();
		}
	}

	public static class MemoFramePreset extends FramePreset {
		public MemoFramePreset() {
			super(4002);
			setNameResId(R.string.photo_enhancer_frame_memo);
			setEditor(new PhotoEnhancer.FrameEditor());
			addEffect(new EffectStore.FrameEffect(4002));
		}

		@Override
		protected Preset getNewInstance() {
			return new MemoFramePreset();
		}
	}

	public static class MemoriesFramePreset extends FramePreset {
		public MemoriesFramePreset() {
			super(4003);
			setNameResId(R.string.photo_enhancer_frame_memories);
			setEditor(new PhotoEnhancer.FrameEditor());
			addEffect(new EffectStore.FrameEffect(4003));
		}

		@Override
		protected Preset getNewInstance() {
			return new MemoriesFramePreset();
		}
	}

	public static class SplashFramePreset extends FramePreset {
		public SplashFramePreset() {
			super(4005);
			setNameResId(R.string.photo_enhancer_frame_splash);
			setEditor(new PhotoEnhancer.FrameEditor());
			addEffect(new EffectStore.FrameEffect(4005));
		}

		@Override
		protected Preset getNewInstance() {
			return new SplashFramePreset();
		}
	}

	public static class AirMailFramePreset extends FramePreset {
		public AirMailFramePreset() {
			super(4004);
			setNameResId(R.string.photo_enhancer_frame_airmail);
			setEditor(new PhotoEnhancer.FrameEditor());
			addEffect(new EffectStore.FrameEffect(4004));
		}

		@Override
		protected Preset getNewInstance() {
			return new AirMailFramePreset();
		}
	}

	public static class MontageFramePreset extends FramePreset {
		public MontageFramePreset() {
			super(4006);
			setNameResId(R.string.photo_enhancer_frame_montage);
			setEditor(new PhotoEnhancer.FrameEditor());
			addEffect(new EffectStore.FrameEffect(4006));
		}

		@Override
		protected Preset getNewInstance() {
			return new MontageFramePreset();
		}
	}

	public static class CreaseFramePreset extends FramePreset {
		public CreaseFramePreset() {
			super(4007);
			setNameResId(R.string.photo_enhancer_frame_crease);
			setEditor(new PhotoEnhancer.FrameEditor());
			addEffect(new EffectStore.FrameEffect(4007));
		}

		@Override
		protected Preset getNewInstance() {
			return new CreaseFramePreset();
		}
	}

	/**
	 * Base of the transform presets; unlike frames and crops, these may enter the recently used
	 * list. Subclasses that add an effect put it at index 0, which their setters read back.
	 */
	public static abstract class ToolPreset extends Preset {
		public ToolPreset(long id) {
			super(id);
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	public static class RotatePreset extends ToolPreset {
		public RotatePreset() {
			super(5002);
			setNameResId(R.string.transform_effect_rotate);
			addEffect(new EffectStore.RotateEffect());
			setEditor(new PhotoEnhancer.RotateEditor());
		}

		/**
		 * Casts effect 0 to RotateEffect, which the constructor added first. If the effect is null
		 * the call does nothing.
		 */
		public void setAngle(int angle) {
			EffectStore.RotateEffect e = (EffectStore.RotateEffect)getEffect(0);
			if (e != null) {
				e.setAngle(angle);
			}
		}
		
		@Override
		protected Preset getNewInstance() {
			return new RotatePreset();
		}
		
	}

	public static class FlipPreset extends ToolPreset {
		public FlipPreset() {
			super(5004);
			setNameResId(R.string.transform_effect_flip);
			addEffect(new EffectStore.FlipEffect());
			setEditor(new PhotoEnhancer.FlipEditor());
		}

		/**
		 * Both flip setters work on the same FlipEffect at index 0 and do nothing when it is null.
		 */
		public void setHorizontal(boolean horizontal) {
			EffectStore.FlipEffect e = (EffectStore.FlipEffect)getEffect(0);
			if (e != null) {
				e.setHorizontal(horizontal);
			}
		}

		public void setVertical(boolean vertical) {
			EffectStore.FlipEffect e = (EffectStore.FlipEffect)getEffect(0);
			if (e != null) {
				e.setVertical(vertical);
			}
		}

		@Override
		protected Preset getNewInstance() {
			return new FlipPreset();
		}
	}

	public static class StraightenPreset extends ToolPreset {
		public StraightenPreset() {
			super(5005);
			setNameResId(R.string.transform_effect_straighten);
			addEffect(new EffectStore.StraightenEffect());
			setEditor(new PhotoEnhancer.StraightenEditor());
		}

		/**
		 * Takes a float angle, unlike RotatePreset.setAngle, which takes an int. A null effect is
		 * ignored.
		 */
		public void setAngle(float angle) {
			EffectStore.StraightenEffect e = (EffectStore.StraightenEffect)getEffect(0);
			if (e != null) {
				e.setAngle(angle);
			}
		}

		@Override
		protected Preset getNewInstance() {
			return new StraightenPreset();
		}
	}

	/**
	 * Base of the crop presets. The constructor adds the CropEffect itself, so subclasses set only
	 * the id, name and editor, and setCropRegion finds the effect at index 0.
	 */
	public static abstract class CropPreset extends Preset {
		public CropPreset(long id) {
			super(id);
			addEffect(new EffectStore.CropEffect());
		}
		
		public void setCropRegion(Rect rect) {
			EffectStore.CropEffect e = (EffectStore.CropEffect)getEffect(0);
			if (e != null) {
				e.setCropRegion(rect);
			}
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return false;
		}
	}

	public static class Crop1x1Preset extends CropPreset {
		public Crop1x1Preset() {
			// The ratio presets, ids 7001 to 7008, differ only in id and name string; none of them
			// stores a ratio value of its own.
			super(7003);
			setNameResId(R.string.menu_item_crop_ratio_1x1);
			setEditor(new PhotoEnhancer.CropEditor());
		}
		@Override
		protected Preset getNewInstance() {
			return new Crop1x1Preset();
		}
	}

	public static class Crop2x3Preset extends CropPreset {
		public Crop2x3Preset() {
			super(7004);
			setNameResId(R.string.menu_item_crop_ratio_2x3);
			setEditor(new PhotoEnhancer.CropEditor());
		}
		@Override
		protected Preset getNewInstance() {
			return new Crop2x3Preset();
		}
	}
	
	public static class Crop3x2Preset extends CropPreset {
		public Crop3x2Preset() {
			super(7005);
			setNameResId(R.string.menu_item_crop_ratio_3x2);
			setEditor(new PhotoEnhancer.CropEditor());
		}
		@Override
		protected Preset getNewInstance() {
			return new Crop3x2Preset();
		}
	}
	
	public static class Crop3x4Preset extends CropPreset {
		public Crop3x4Preset() {
			super(7006);
			setNameResId(R.string.menu_item_crop_ratio_3x4);
			setEditor(new PhotoEnhancer.CropEditor());
		}
		@Override
		protected Preset getNewInstance() {
			return new Crop3x4Preset();
		}
	}
	
	public static class Crop4x3Preset extends CropPreset {
		public Crop4x3Preset() {
			super(7007);
			setNameResId(R.string.menu_item_crop_ratio_4x3);
			setEditor(new PhotoEnhancer.CropEditor());
		}
		@Override
		protected Preset getNewInstance() {
			return new Crop4x3Preset();
		}
	}
	
	public static class FacebookCoverCropPreset extends CropPreset {
		public FacebookCoverCropPreset() {
			super(7008);
			setNameResId(R.string.menu_item_crop_ratio_facebook);
			setEditor(new PhotoEnhancer.CropEditor());
		}
		@Override
		protected Preset getNewInstance() {
			return new FacebookCoverCropPreset();
		}
	}
	
	/**
	 * Id 7009, with no name or editor set, and not added to any group that load builds. It carries
	 * only the CropEffect.
	 */
	public static class PrintCropPreset extends CropPreset {
		public PrintCropPreset() {
			super(7009);
		}
		@Override
		protected Preset getNewInstance() {
			return new PrintCropPreset();
		}
	}
	
	public static class ManualCropPreset extends CropPreset {
		public ManualCropPreset() {
			super(7001);
			setNameResId(R.string.menu_item_crop_ratio_manual);
			setEditor(new PhotoEnhancer.CropEditor());
		}
		@Override
		protected Preset getNewInstance() {
			return new ManualCropPreset();
		}

	}
	
	public static class OriginalRatioCropPreset extends CropPreset {
		public OriginalRatioCropPreset() {
			super(7002);
			setNameResId(R.string.menu_item_crop_ratio_original);
			setEditor(new PhotoEnhancer.CropEditor());
		}
		@Override
		protected Preset getNewInstance() {
			return new OriginalRatioCropPreset();
		}
	}
	
	/**
	 * Drawing tool 5001, which adds no effect. It sits in the photo booth group, not the transform
	 * tools, and only when DisplayUtil.isAboveQHD is true.
	 */
	public static class DrawingBoardPreset extends ToolPreset {
		public DrawingBoardPreset() {
			super(5001);
			setNameResId(R.string.transform_effect_draw);
			setIconResId(R.drawable.effect_transform_draw);
			setEditor(new PhotoEnhancer.DrawingEditor());
		}
		@Override
		protected Preset getNewInstance() {
			return new DrawingBoardPreset();
		}
	}

	/**
	 * Base of the face retouch presets. Each helper reads effect 0 as an AbsTouchUpEffect and
	 * falls back when it is null: canApplyEffect gives false, getMinFace gives 80, getMax gives 0,
	 * and the setters do nothing.
	 */
	public static abstract class AbsTouchUpPreset extends Preset {
		public AbsTouchUpPreset(long id) {
			super(id);
		}

		public boolean canApplyEffect(int mode) {
			EffectStore.AbsTouchUpEffect e = (EffectStore.AbsTouchUpEffect)getEffect(0);
			return (e != null) ? e.canApplyEffect(mode) : false;
		}

		public int getMinFace() {
			EffectStore.AbsTouchUpEffect e = (EffectStore.AbsTouchUpEffect)getEffect(0);
			return (e != null) ? e.getMinFace() : 80;
		}

		public void setRatio(int mode, int value) {
			EffectStore.AbsTouchUpEffect e = (EffectStore.AbsTouchUpEffect)getEffect(0);
			if (e != null) {
				e.setRatio(mode, value);
			}
		}

		public void setPhotoEffect(PhotoEffect pe) {
			EffectStore.AbsTouchUpEffect e = (EffectStore.AbsTouchUpEffect)getEffect(0);
			if (e != null) {
				e.setPhotoEffect(pe);
			}
		}

		public int getMax() {
			EffectStore.AbsTouchUpEffect e = (EffectStore.AbsTouchUpEffect)getEffect(0);
			return (e != null) ? e.getMax() : 0;
		}

		/**
		 * Resource id of the message for when the effect cannot apply. EyesEnlargerPreset,
		 * RedEyeRemovalPreset and EyesBrighteningPreset override it.
		 */
		public int getInapplicableMsgResId() {
			return R.string.no_face_available;
		}

		/**
		 * Each subclass returns true from at most one of useSeekBar and useToggleButton; this base
		 * returns false for both.
		 */
		public boolean useSeekBar() {
			return false;
		}

		public boolean useToggleButton() {
			return false;
		}

		@Override
		public boolean canAddToRecentlyUsed() {
			return true;
		}
	}

	/**
	 * Id 6008, with no effect, name or editor, and not placed in any group by load. Its helpers
	 * depend on what getEffect(0) gives for a preset with no effects, and they use the fallbacks
	 * when that is null.
	 */
	public static class FaceDetectionOnlyPreset extends AbsTouchUpPreset {
		public FaceDetectionOnlyPreset() {
			super(6008);
		}

		@Override
		protected Preset getNewInstance() {
			return new FaceDetectionOnlyPreset();
		}
	}
	/**
	 * SkinSmoothnessPreset, FaceLightingPreset, FaceSmallerPreset and EyesEnlargerPreset use a
	 * seek bar, while RedEyeRemovalPreset, EyesBrighteningPreset and AntiShinePreset use a toggle.
	 * All seven use BeautyEditor.
	 */
	public static class SkinSmoothnessPreset extends AbsTouchUpPreset {
		public SkinSmoothnessPreset() {
			super(6001);
			setNameResId(R.string.retouch_effect_skin_smoothness);
			setIconResId(R.drawable.effects_icon_skin_smoothing);
			addEffect(new EffectStore.SkinSmoothnessEffect());
			setEditor(new PhotoEnhancer.BeautyEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new SkinSmoothnessPreset();
		}

		@Override
		public boolean useSeekBar() {
			return true;
		}

		@Override
		public boolean useToggleButton() {
			return false;
		}
	}

	public static class FaceLightingPreset extends AbsTouchUpPreset {
		public FaceLightingPreset() {
			super(6002);
			setNameResId(R.string.retouch_effect_lighting);
			setIconResId(R.drawable.effects_icon_lighting);
			addEffect(new EffectStore.FaceLightingEffect());
			setEditor(new PhotoEnhancer.BeautyEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new FaceLightingPreset();
		}

		@Override
		public boolean useSeekBar() {
			return true;
		}

		@Override
		public boolean useToggleButton() {
			return false;
		}
	}

	public static class FaceSmallerPreset extends AbsTouchUpPreset {
		public FaceSmallerPreset() {
			super(6003);
			setNameResId(R.string.retouch_effect_face_smaller);
			setIconResId(R.drawable.effects_icon_face_contour);
			addEffect(new EffectStore.FaceSmallerEffect());
			setEditor(new PhotoEnhancer.BeautyEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new FaceSmallerPreset();
		}

		@Override
		public boolean useSeekBar() {
			return true;
		}

		@Override
		public boolean useToggleButton() {
			return false;
		}
	}

	public static class EyesEnlargerPreset extends AbsTouchUpPreset {
		public EyesEnlargerPreset() {
			super(6004);
			setNameResId(R.string.retouch_effect_eyes_enlarger);
			setIconResId(R.drawable.effects_icon_eye_enhancer);
			addEffect(new EffectStore.EyesEnlargerEffect());
			setEditor(new PhotoEnhancer.BeautyEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new EyesEnlargerPreset();
		}

		@Override
		public boolean useSeekBar() {
			return true;
		}

		@Override
		public boolean useToggleButton() {
			return false;
		}

		@Override
		public int getInapplicableMsgResId() {
			return R.string.no_eyes_available;
		}
	}

	/**
	 * Placed in the basic edits group, not in the touch-up group that holds the other six face
	 * presets.
	 */
	public static class RedEyeRemovalPreset extends AbsTouchUpPreset {
		public RedEyeRemovalPreset() {
			super(6005);
			setNameResId(R.string.retouch_effect_red_eye_removal);
			setIconResId(R.drawable.effects_icon_red_eye);
			addEffect(new EffectStore.RedEyeRemovalEffect());
			setEditor(new PhotoEnhancer.BeautyEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new RedEyeRemovalPreset();
		}

		@Override
		public boolean useSeekBar() {
			return false;
		}

		@Override
		public boolean useToggleButton() {
			return true;
		}

		@Override
		public int getInapplicableMsgResId() {
			return R.string.no_red_eye_available;
		}
	}

	public static class EyesBrighteningPreset extends AbsTouchUpPreset {
		public EyesBrighteningPreset() {
			super(6006);
			setNameResId(R.string.retouch_effect_eyes_brightness);
			setIconResId(R.drawable.effects_icon_eye_brightening);
			addEffect(new EffectStore.EyesBrighteningEffect());
			setEditor(new PhotoEnhancer.BeautyEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new EyesBrighteningPreset();
		}

		@Override
		public boolean useSeekBar() {
			return false;
		}

		@Override
		public boolean useToggleButton() {
			return true;
		}

		@Override
		public int getInapplicableMsgResId() {
			return R.string.no_eyes_available;
		}
	}

	public static class AntiShinePreset extends AbsTouchUpPreset {
		public AntiShinePreset() {
			super(6007);
			setNameResId(R.string.retouch_effect_anti_shine);
			setIconResId(R.drawable.effects_icon_anti_shine);
			addEffect(new EffectStore.AntiShineEffect());
			setEditor(new PhotoEnhancer.BeautyEditor());
		}

		@Override
		protected Preset getNewInstance() {
			return new AntiShinePreset();
		}

		@Override
		public boolean useSeekBar() {
			return false;
		}

		@Override
		public boolean useToggleButton() {
			return true;
		}
	}

	/**
	 * Reads a custom preset's Property element: its attributes, in the order of the preset's
	 * effects, are their internal values. A missing or non-numeric attribute gives null.
	 */
	private static Preset parseValues(Preset preset, XmlPullParser parser, String... names) {
		// Pairs names[i] with effect i, so the attribute names must follow the order in which the
		// preset's constructor added its effects. For example, WhiteBalancePreset passes temp and
		// then tint, matching effects 1022 and then 1023.
		for (int i = 0; i < names.length; i++) {
			String value = parser.getAttributeValue(null, names[i]);
			EffectStore.IEffect e = preset.getEffect(i);
			// The first missing, non-numeric or non-filter entry ends the parse. Values already
			// set on earlier effects stay on that preset object, which is dropped because null is
			// returned.
			if (value == null || !(e instanceof EffectStore.AbsImageFilterEffect)) {
				return null;
			}
			// Surrounding whitespace is trimmed first, so ' -20 ' is read as -20. A number outside
			// the int range also throws NumberFormatException and gives null.
			try {
				((EffectStore.AbsImageFilterEffect) e).setInternalValue(Integer.parseInt(value.trim()));
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		return preset;
	}

	/**
	 * The seven single-effect adjustments (auto enhance, exposure, contrast, brightness,
	 * saturation, sharpness, noise) use the same number for the preset id and for the EffectStore
	 * effect they take, and each reads one 'value' attribute.
	 */
	public static class AutoEnhancePreset extends FilterPreset {
		public AutoEnhancePreset() {
			super(1012);
			setNameResId(R.string.photo_enhancer_filter_auto_enhance);
			setEditor(new PhotoEnhancer.CustomFilterItemEditor());
			// Reads from EffectStore, which load fills before it builds any group.
			addEffect(EffectStore.getInstance().getEffectCopy(1012));
		}

		@Override
		protected Preset getNewInstance() {
			return new AutoEnhancePreset();
		}

		/**
		 * Builds a fresh preset and fills it from the parser's current element. Returns null when
		 * the 'value' attribute is missing or not an integer.
		 */
		public static Preset parseXml(XmlPullParser parser) {
			return parseValues(new AutoEnhancePreset(), parser, "value");
		}
	}

	/**
	 * Adjustment 1013, made of effect 1022 for temperature and effect 1023 for tint. It implements
	 * EffectGroup so that both values reach the filter in one call.
	 */
	public static class WhiteBalancePreset extends FilterPreset implements EffectStore.EffectGroup {
		public WhiteBalancePreset() {
			super(1013);
			setNameResId(R.string.photo_enhancer_filter_white_balance);
			setEditor(new PhotoEnhancer.CustomFilterItemEditor());
			// The call order sets effect indexes 0 and 1, which parseXml relies on to pair temp
			// and tint.
			addGroupEffect(1022);
			addGroupEffect(1023);
		}

		@Override
		protected Preset getNewInstance() {
			return new WhiteBalancePreset();
		}

		public static Preset parseXml(XmlPullParser parser) {
			return parseValues(new WhiteBalancePreset(), parser, "temp", "tint");
		}

		/**
		 * Scans every effect and picks each value by effect id, not by position; a missing effect
		 * leaves its value at 0. For example, temperature 15 and tint -5 lead to
		 * setTemperatureAndTint(15, -5).
		 */
		@Override
		public void applyGroupEffect(MorphoImageFilter miFilter) {
			int temperature = 0;
			int tint = 0;
			for (EffectStore.IEffect e : getEffects()) {
				if (e == null) {
					continue;
				}
				if (e instanceof EffectStore.AbsImageFilterEffect) {
					EffectStore.AbsImageFilterEffect ie = (EffectStore.AbsImageFilterEffect)e;
					switch (ie.getEffectId()) {
					case 1022:
						temperature = ie.getInternalValue();
						break;
					case 1023:
						tint = ie.getInternalValue();
						break;
					default:
						break;
					}
				}
			}

			miFilter.setTemperatureAndTint(temperature, tint);
		}

		/**
		 * Takes the effect from EffectStore.getEffect and links it to this preset with
		 * setEffectGroup when it is an image filter effect. It is passed to addEffect even when
		 * null or not linked.
		 */
		private void addGroupEffect(int id) {
			EffectStore.IEffect e = EffectStore.getInstance().getEffect(id);
			if (e != null && e instanceof EffectStore.AbsImageFilterEffect) {
				EffectStore.AbsImageFilterEffect ie = (EffectStore.AbsImageFilterEffect)e;
				ie.setEffectGroup(this);
			}
			addEffect(e);
		}
	}

	/**
	 * Adjustment 1014, built from effects 1025 white, 1026 gray, 1027 black and 1028 auto, and
	 * parsed from attributes of those names in that order.
	 */
	public static class LevelsPreset extends FilterPreset implements EffectStore.EffectGroup {
		public LevelsPreset() {
			super(1014);
			setNameResId(R.string.photo_enhancer_filter_levels);
			setEditor(new PhotoEnhancer.CustomFilterItemEditor());
			addGroupEffect(1025);
			addGroupEffect(1026);
			addGroupEffect(1027);
			addGroupEffect(1028);
		}

		@Override
		protected Preset getNewInstance() {
			return new LevelsPreset();
		}

		public static Preset parseXml(XmlPullParser parser) {
			return parseValues(new LevelsPreset(), parser, "white", "gray", "black", "auto");
		}

		/**
		 * Collects the four values by effect id, each defaulting to 0. An autoLevel of 1 calls
		 * setAutoLevels(true), any other non-zero value calls setAutoLevels(false), and only 0
		 * uses the manual values. setLevels takes black, gray, white, the reverse of the attribute
		 * order: white 240, gray 128, black 10, auto 0 gives setLevels(10, 128, 240).
		 */
		@Override
		public void applyGroupEffect(MorphoImageFilter miFilter) {
			int white = 0;
			int gray = 0;
			int black = 0;
			int autoLevel = 0;
			for (EffectStore.IEffect e : getEffects()) {
				if (e == null) {
					continue;
				}
				if (e instanceof EffectStore.AbsImageFilterEffect) {
					EffectStore.AbsImageFilterEffect ie = (EffectStore.AbsImageFilterEffect)e;
					switch (ie.getEffectId()) {
					case 1025:
						white = ie.getInternalValue();
						break;
					case 1026:
						gray = ie.getInternalValue();
						break;
					case 1027:
						black = ie.getInternalValue();
						break;
					case 1028:
						autoLevel = ie.getInternalValue();
						break;
					default:
						break;
					}
				}
			}

			// manual levels apply only while auto level is off
			if(autoLevel == 0){
				Log.d("UiDataStore", "set level, black: "+black+", gray: "+gray+", white: "+white);
				miFilter.setLevels(black, gray, white);
			}else{
				Log.d("UiDataStore", "set auto level");
				miFilter.setAutoLevels((autoLevel == 1) ? true : false);
			}
		}

		/**
		 * Same linking step as in WhiteBalancePreset.
		 */
		private void addGroupEffect(int id) {
			EffectStore.IEffect e = EffectStore.getInstance().getEffect(id);
			if (e != null && e instanceof EffectStore.AbsImageFilterEffect) {
				EffectStore.AbsImageFilterEffect ie = (EffectStore.AbsImageFilterEffect)e;
				ie.setEffectGroup(this);
			}
			addEffect(e);
		}
	}

	public static class ExposurePreset extends FilterPreset {
		public ExposurePreset() {
			super(1015);
			setNameResId(R.string.photo_enhancer_filter_exposure);
			setEditor(new PhotoEnhancer.CustomFilterItemEditor());
			addEffect(EffectStore.getInstance().getEffectCopy(1015));
		}

		@Override
		protected Preset getNewInstance() {
			return new ExposurePreset();
		}

		public static Preset parseXml(XmlPullParser parser) {
			return parseValues(new ExposurePreset(), parser, "value");
		}
	}

	public static class ContrastPreset extends FilterPreset {
		public ContrastPreset() {
			super(1016);
			setNameResId(R.string.photo_enhancer_filter_contrast);
			setEditor(new PhotoEnhancer.CustomFilterItemEditor());
			addEffect(EffectStore.getInstance().getEffectCopy(1016));
		}

		@Override
		protected Preset getNewInstance() {
			return new ContrastPreset();
		}

		public static Preset parseXml(XmlPullParser parser) {
			return parseValues(new ContrastPreset(), parser, "value");
		}
	}

	public static class BrightnessPreset extends FilterPreset {
		public BrightnessPreset() {
			super(1017);
			setNameResId(R.string.enhancer_comm_nn_brightness);
			setEditor(new PhotoEnhancer.CustomFilterItemEditor());
			addEffect(EffectStore.getInstance().getEffectCopy(1017));
		}

		@Override
		protected Preset getNewInstance() {
			return new BrightnessPreset();
		}

		public static Preset parseXml(XmlPullParser parser) {
			return parseValues(new BrightnessPreset(), parser, "value");
		}
	}

	public static class SaturationPreset extends FilterPreset {
		public SaturationPreset() {
			super(1018);
			setNameResId(R.string.photo_enhancer_filter_saturation);
			setEditor(new PhotoEnhancer.CustomFilterItemEditor());
			addEffect(EffectStore.getInstance().getEffectCopy(1018));
		}

		@Override
		protected Preset getNewInstance() {
			return new SaturationPreset();
		}

		public static Preset parseXml(XmlPullParser parser) {
			return parseValues(new SaturationPreset(), parser, "value");
		}
	}

	public static class SharpnessPreset extends FilterPreset {
		public SharpnessPreset() {
			super(1019);
			setNameResId(R.string.photo_enhancer_filter_sharpness);
			setEditor(new PhotoEnhancer.CustomFilterItemEditor());
			addEffect(EffectStore.getInstance().getEffectCopy(1019));
		}

		@Override
		protected Preset getNewInstance() {
			return new SharpnessPreset();
		}

		public static Preset parseXml(XmlPullParser parser) {
			return parseValues(new SharpnessPreset(), parser, "value");
		}
	}

	public static class NoisePreset extends FilterPreset {
		public NoisePreset() {
			super(1020);
			setNameResId(R.string.photo_enhancer_filter_noise);
			setEditor(new PhotoEnhancer.CustomFilterItemEditor());
			addEffect(EffectStore.getInstance().getEffectCopy(1020));
		}

		@Override
		protected Preset getNewInstance() {
			return new NoisePreset();
		}

		public static Preset parseXml(XmlPullParser parser) {
			return parseValues(new NoisePreset(), parser, "value");
		}
	}

	/**
	 * Adjustment 1021. Its first group effect reuses id 1021 for the level and its second adds
	 * 1024 for the transition; the attributes are read as level and then transition.
	 */
	public static class VignettePreset extends FilterPreset implements EffectStore.EffectGroup {
		public VignettePreset() {
			super(1021);
			setNameResId(R.string.photo_enhancer_filter_vignette);
			setEditor(new PhotoEnhancer.CustomFilterItemEditor());
			addGroupEffect(1021);
			addGroupEffect(1024);
		}

		@Override
		protected Preset getNewInstance() {
			return new VignettePreset();
		}

		public static Preset parseXml(XmlPullParser parser) {
			return parseValues(new VignettePreset(), parser, "level", "transition");
		}

		/**
		 * Level and transition are passed through unchanged, and the transition also picks the
		 * color. For example, level 50 and transition 3 give setVignetting(50, 3, 0xff), while
		 * transition 0 or anything above 4 gives color 0.
		 */
		@Override
		public void applyGroupEffect(MorphoImageFilter miFilter) {
			int level = 0;
			int transition = 0;
			int color = 0;
			for (EffectStore.IEffect e : getEffects()) {
				if (e == null) {
					continue;
				}
				if (e instanceof EffectStore.AbsImageFilterEffect) {
					EffectStore.AbsImageFilterEffect ie = (EffectStore.AbsImageFilterEffect)e;
					switch (ie.getEffectId()) {
						case 1021:
							level = ie.getInternalValue();
							break;
						case 1024:
							transition = ie.getInternalValue();
							break;
						default:
							break;
					}
				}
			}

			// vignette color as 0xRRGGBB, chosen by the transition value
			switch (transition) {
				case 1:
					color = 0xff0000;
					break;
				case 2:
					color = 0xff00;
					break;
				case 3:
					color = 0xff;
					break;
				case 4:
					color = 0xffffff;
					break;
				default:
					color = 0;
					break;
			}

			miFilter.setVignetting(level, transition, color);
		}

		private void addGroupEffect(int id) {
			EffectStore.IEffect e = EffectStore.getInstance().getEffect(id);
			if (e != null && e instanceof EffectStore.AbsImageFilterEffect) {
				EffectStore.AbsImageFilterEffect ie = (EffectStore.AbsImageFilterEffect)e;
				ie.setEffectGroup(this);
			}
			addEffect(e);
		}
	}

	/**
	 * The eleven named filters, ids 1001 to 1011, share one pattern. Each is marked default, has a
	 * NameHelper that picks the plain or the _t string by PEUtils.isEnglish() each time
	 * getNameResId runs, takes the EffectStore effect with its own id, and uses an editor that
	 * defaults to PhotoEnhancer.FilterEditor.
	 */
	public static class MuiroPreset extends FilterPreset {
		public MuiroPreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public MuiroPreset(IEditor editor) {
			super(1001);
			setDefault(true);
			setNameHelper(new NameHelper() {
				@Override
				public int getNameResId() {
					return PEUtils.isEnglish() ? R.string.photo_enhancer_filter_muiro :
						R.string.photo_enhancer_filter_muiro_t;
				}
			});
			addEffect(EffectStore.getInstance().getEffectCopy(1001));
			setEditor(editor);
		}
		/**
		 * Uses the no-argument constructor, so the result carries PhotoEnhancer.FilterEditor
		 * whatever editor this instance was built with.
		 */
		@Override
		protected Preset getNewInstance() {
			return new MuiroPreset();
		}
	}

	public static class NoirinPreset extends FilterPreset {
		public NoirinPreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public NoirinPreset(IEditor editor) {
			super(1002);
			setDefault(true);
			setNameHelper(new NameHelper() {
				@Override
				public int getNameResId() {
					return PEUtils.isEnglish() ? R.string.photo_enhancer_filter_noirin :
						R.string.photo_enhancer_filter_noirin_t;
				}
			});
			addEffect(EffectStore.getInstance().getEffectCopy(1002));
			setEditor(editor);
		}
		@Override
		protected Preset getNewInstance() {
			return new NoirinPreset();
		}
	}

	public static class JardiniaPreset extends FilterPreset {
		public JardiniaPreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public JardiniaPreset(IEditor editor) {
			super(1003);
			setDefault(true);
			setNameHelper(new NameHelper() {
				@Override
				public int getNameResId() {
					return PEUtils.isEnglish() ? R.string.photo_enhancer_filter_jardinia :
						R.string.photo_enhancer_filter_jardinia_t;
				}
			});
			addEffect(EffectStore.getInstance().getEffectCopy(1003));
			setEditor(editor);
		}
		@Override
		protected Preset getNewInstance() {
			return new JardiniaPreset();
		}
	}

	public static class SaturaPreset extends FilterPreset {
		public SaturaPreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public SaturaPreset(IEditor editor) {
			super(1004);
			setDefault(true);
			setNameHelper(new NameHelper() {
				@Override
				public int getNameResId() {
					return PEUtils.isEnglish() ? R.string.photo_enhancer_filter_satura :
						R.string.photo_enhancer_filter_satura_t;
				}
			});
			addEffect(EffectStore.getInstance().getEffectCopy(1004));
			setEditor(editor);
		}
		@Override
		protected Preset getNewInstance() {
			return new SaturaPreset();
		}
	}

	public static class WindmerePreset extends FilterPreset {
		public WindmerePreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public WindmerePreset(IEditor editor) {
			super(1005);
			setDefault(true);
			setNameHelper(new NameHelper() {
				@Override
				public int getNameResId() {
					return PEUtils.isEnglish() ? R.string.photo_enhancer_filter_windmere :
						R.string.photo_enhancer_filter_windmere_t;
				}
			});
			addEffect(EffectStore.getInstance().getEffectCopy(1005));
			setEditor(editor);
		}
		@Override
		protected Preset getNewInstance() {
			return new WindmerePreset();
		}
	}

	public static class LosdalesPreset extends FilterPreset {
		public LosdalesPreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public LosdalesPreset(IEditor editor) {
			super(1006);
			setDefault(true);
			setNameHelper(new NameHelper() {
				@Override
				public int getNameResId() {
					return PEUtils.isEnglish() ? R.string.photo_enhancer_filter_losdales :
						R.string.photo_enhancer_filter_losdales_t;
				}
			});
			addEffect(EffectStore.getInstance().getEffectCopy(1006));
			setEditor(editor);
		}
		@Override
		protected Preset getNewInstance() {
			return new LosdalesPreset();
		}
	}

	public static class MinnelandPreset extends FilterPreset {
		public MinnelandPreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public MinnelandPreset(IEditor editor) {
			super(1007);
			setDefault(true);
			setNameHelper(new NameHelper() {
				@Override
				public int getNameResId() {
					return PEUtils.isEnglish() ? R.string.photo_enhancer_filter_minneland :
						R.string.photo_enhancer_filter_minneland_t;
				}
			});
			addEffect(EffectStore.getInstance().getEffectCopy(1007));
			setEditor(editor);
		}
		@Override
		protected Preset getNewInstance() {
			return new MinnelandPreset();
		}
	}

	public static class IslandiaPreset extends FilterPreset {
		public IslandiaPreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public IslandiaPreset(IEditor editor) {
			super(1008);
			setDefault(true);
			setNameHelper(new NameHelper() {
				@Override
				public int getNameResId() {
					return PEUtils.isEnglish() ? R.string.photo_enhancer_filter_islandia :
						R.string.photo_enhancer_filter_islandia_t;
				}
			});
			addEffect(EffectStore.getInstance().getEffectCopy(1008));
			setEditor(editor);
		}
		@Override
		protected Preset getNewInstance() {
			return new IslandiaPreset();
		}
	}

	public static class SwellingtonPreset extends FilterPreset {
		public SwellingtonPreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public SwellingtonPreset(IEditor editor) {
			super(1009);
			setDefault(true);
			setNameHelper(new NameHelper() {
				@Override
				public int getNameResId() {
					return PEUtils.isEnglish() ? R.string.photo_enhancer_filter_swellington :
						R.string.photo_enhancer_filter_swellington_t;
				}
			});
			addEffect(EffectStore.getInstance().getEffectCopy(1009));
			setEditor(editor);
		}
		@Override
		protected Preset getNewInstance() {
			return new SwellingtonPreset();
		}
	}

	public static class ForestonPreset extends FilterPreset {
		public ForestonPreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public ForestonPreset(IEditor editor) {
			super(1010);
			setDefault(true);
			setNameHelper(new NameHelper() {
				@Override
				public int getNameResId() {
					return PEUtils.isEnglish() ? R.string.photo_enhancer_filter_foreston :
						R.string.photo_enhancer_filter_foreston_t;
				}
			});
			addEffect(EffectStore.getInstance().getEffectCopy(1010));
			setEditor(editor);
		}
		@Override
		protected Preset getNewInstance() {
			return new ForestonPreset();
		}
	}

	public static class RosalaPreset extends FilterPreset {
		public RosalaPreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public RosalaPreset(IEditor editor) {
			super(1011);
			setDefault(true);
			setNameHelper(new NameHelper() {
				@Override
				public int getNameResId() {
					return PEUtils.isEnglish() ? R.string.photo_enhancer_filter_rosala :
						R.string.photo_enhancer_filter_rosala_t;
				}
			});
			addEffect(EffectStore.getInstance().getEffectCopy(1011));
			setEditor(editor);
		}
		@Override
		protected Preset getNewInstance() {
			return new RosalaPreset();
		}
	}

	/**
	 * Id 1022, used only by the theme crop group. It has a fixed name and adds no effect.
	 */
	public static class OriginalPreset extends FilterPreset {
		public OriginalPreset() {
			this(new PhotoEnhancer.FilterEditor());
		}
		public OriginalPreset(IEditor editor) {
			super(1022);
			setDefault(true);
			setNameResId(R.string.photo_enhancer_filter_original);
			setEditor(editor);
		}
		@Override
		protected Preset getNewInstance() {
			return new OriginalPreset();
		}
	}

	/**
	 * The default builds the full editor categories, not the theme crop filters.
	 */
	public void load(Context ctx) {
		load(ctx, false);
	}
	
	/**
	 * Builds the tree once per store. Theme crop mode adds a single filter category; otherwise the
	 * order is basic edits, photo booth, effects, touch-up, recently used. Set both masks before
	 * this call, because the photo booth, effect and tool groups read them while they are built.
	 */
	public void load(Context ctx, boolean isThemeCropLoad) {
		Log.v("UiDataStore", "load");
		// Later calls return here, whatever mode they ask for.
		if (mIsLoaded) {
			return;
		}
		mIsLoaded = true;
		// Must run before any group is built, because most preset constructors take their effects
		// from EffectStore.
		EffectStore.getInstance().load(ctx);
		if (isThemeCropLoad) { //Theme Crop
			PresetGroup preset;
			preset = new ThemeCropFilterPresetGroup(ctx);
			mCategories.addPreset(preset);
		} else {		
			PresetGroup preset;
			// The mask value is passed in now, so later changes to mEffectGroupPresetFlag do not
			// reach this group.
			preset = new BasicEditsPresetGroup(ctx, mEffectGroupPresetFlag);
			mCategories.addPreset(preset);
			loadPhotoBoothGroupPreset(ctx);
			
			loadEffectGroupPreset(ctx);
			
			preset = new TouchUpPresetGroup();
			mCategories.addPreset(preset);
			preset = new RecentlyUsedGroup();
			mCategories.addPreset(preset);
		}
	}

	/**
	 * Fixed order: skin smoothness, face lighting, face smaller, eyes enlarger, eyes brightening,
	 * anti-shine. Red-eye removal is not in this list.
	 */
	private static void loadTouchUpPreset(PresetGroup parent) {
		Preset preset;

		preset = new SkinSmoothnessPreset();
		parent.addPreset(preset);
		preset = new FaceLightingPreset();
		parent.addPreset(preset);
		preset = new FaceSmallerPreset();
		parent.addPreset(preset);
		preset = new EyesEnlargerPreset();
		parent.addPreset(preset);
		preset = new EyesBrighteningPreset();
		parent.addPreset(preset);
		preset = new AntiShinePreset();
		parent.addPreset(preset);
	}

	/**
	 * Returns false without any query when EnviromentFlagUtils.isDesireSense() returns true.
	 * Otherwise it counts the activities that answer the intent action and returns true when there
	 * is at least one.
	 */
	private static boolean isLiveRetouchEnabled(Context ctx) {
		final String TAG = "isLiveRetouchEnabled()";
		boolean isEnhanced = false;
	
		if(EnviromentFlagUtils.isDesireSense()) {
			Log.d("UiDataStore", TAG + " isDesireSense: true");
		} else {
			Intent intent = new Intent("com.htc.liveretouch.EDIT_TIMEBREAKIN");
			// A count of 1 or more gives true; a count of 0 gives false.
			int resolveInfoCount = PEUtils.queryIntentActivitiesCount(ctx, intent);
			isEnhanced = (resolveInfoCount > 0);
			Log.d("UiDataStore", TAG + " isLiveRetouchEnabled:" + isEnhanced);
		}
		
		return isEnhanced;
	}

	/**
	 * Gate for DrawingBoardPreset; the answer comes from DisplayUtil.isAboveQHD.
	 */
	private static boolean isDrawingBoardEnabled(Context ctx) {
		return DisplayUtil.isAboveQHD(ctx);
	}

	/**
	 * Appends to the effect group: GifCreatorPreset with flag bit 1, and the three live-retouch
	 * presets with bit 2 only if isLiveRetouchEnabled also holds. isLiveRetouchEnabled is called
	 * even when bit 2 is clear.
	 */
	private static void loadBurstSupport(Context ctx, PresetGroup parent, int flag) {
		if ((flag & 1) != 0) {
			Preset preset = new GifCreatorPreset();
			parent.addPreset(preset);
		}
		
		if (isLiveRetouchEnabled(ctx))
		{
			if ((flag & 2) != 0) {
				Preset preset = new SequenceShotPreset();
				parent.addPreset(preset);
				preset = new AlwaysSmilePreset();
				parent.addPreset(preset);
				preset = new ObjectRemovalPreset();
				parent.addPreset(preset);
			}			
		}
	}

	/**
	 * Sets or clears the given bits and leaves the others alone. For example, with a mask of 1,
	 * enabling 4 gives 5, and then disabling 1 gives 5 & ~1 = 4. Several bits can be passed at
	 * once, such as 0x24.
	 */
	public void setEffectPresetEnabled(int flag, boolean enable) {
		if (enable) {
			mEffectGroupPresetFlag |= flag;
		} else {
			mEffectGroupPresetFlag &= ~flag;
		}
	}

	public int getEffectGroupPresetFlag() {
		return mEffectGroupPresetFlag;
	}

	/**
	 * Same set-or-clear rule as setEffectPresetEnabled, applied to the second mask; only its 1 bit
	 * is read when groups are built.
	 */
	public void setSupportItemShowAndDisable(int flag, boolean enable) {
		if (enable) {
			mSupportItemShowAndDisable |= flag;
		} else {
			mSupportItemShowAndDisable &= ~flag;
		}
	}
	
	public int getSupportItemShowAndDisable() {
		return mSupportItemShowAndDisable;
	}
	
	/**
	 * Each call appends a new EffectPresetGroup built from the current masks. Called after load,
	 * it adds a second group with id 5 next to the first.
	 */
	public void loadEffectGroupPreset(Context ctx) {
		PresetGroup preset = new EffectPresetGroup(ctx, mEffectGroupPresetFlag, mSupportItemShowAndDisable);
		mCategories.addPreset(preset);
	}

	/**
	 * Each call appends a new PhotoBoothPresetGroup from the current masks. Called after load, it
	 * adds a second group with id 7.
	 */
	public void loadPhotoBoothGroupPreset(Context ctx) {
		PresetGroup preset = new PhotoBoothPresetGroup(ctx, mEffectGroupPresetFlag, mSupportItemShowAndDisable);
		mCategories.addPreset(preset);
	}

	/**
	 * Delegates the whole search to the root group's getPresetById.
	 */
	public Preset getPresetById(long id) {
		return mCategories.getPresetById(id);
	}

	/**
	 * Finds the category by categoryId first. It returns that category if its own id equals id,
	 * otherwise searches inside it when it is a group, and returns null in every other case. For
	 * example, getPreset(8, 8) returns the touch-up group itself, getPreset(8, 6001) asks that
	 * group for id 6001, and an unknown categoryId gives null.
	 */
	public Preset getPreset(long categoryId, long id) {
		Preset p = mCategories.getPresetById(categoryId);
		if (p == null) {
			return null;
		}
		return (p.getId() != id) ? (p instanceof PresetGroup ?
			((PresetGroup)p).getPresetById(id) : null) : p;
	}

	/**
	 * Releases thumbnails through the root group only. The tree stays built and mIsLoaded stays
	 * true, so a later load will not rebuild it.
	 */
	public void release() {
		mCategories.releaseThumbnail();
	}

}
