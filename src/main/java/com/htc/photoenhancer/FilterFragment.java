/*
 * Shows a horizontal gallery of filter presets taken from preset group 0 in the shared
 * ImageCache's PresetStore, and forwards taps on it to the host activity. applyEffectToThumbnails
 * queues one thumbnail render per preset through the EffectController. Each render's callback hops
 * to the main thread, stores the bitmap on its preset and repaints the matching visible cell.
 * Until a preset has its own thumbnail, the adapter shows the buffer controller's pre-render
 * thumbnail. The gallery and the activity footer are shown and hidden along with the system UI.
 */
package com.htc.photoenhancer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.IApplyEffectCallback;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.ImageCache;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.widget.BaseImageTextAdapter;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class FilterFragment extends AbsEffectFragment {
	private static final String TAG = "FilterFragment";

	private TwoWayGallery mFilterGallery;
	/**
	 * Set from the host activity in onAttach; it stays null when the activity does not implement
	 * the interface, since the cast failure is only logged.
	 */
	private EnhancerAdapterView.OnItemClickListener mOnItemClickListener = null;
	private ImageCache mImageCache;

	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mOnItemClickListener = (EnhancerAdapterView.OnItemClickListener)activity;
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.specific_enhancer_filter_fragment, container, false);

		// Fetched before initGallery because the adapter reads its PresetStore and
		// ImageBufferController from this cache in its constructor.
		mImageCache = ImageCache.getInstance(getActivity(), getFragmentManager(), null);
		initGallery(v);

		// Only a fresh view starts invisible; a view rebuilt from saved state is returned visible.
		if (savedInstanceState == null) {
			v.setVisibility(View.INVISIBLE);
		}

		return v;
	}

	private void initGallery(final View parent) {
		// Filter Effects Panel
		mFilterGallery = (TwoWayGallery) parent.findViewById(R.id.filter_effects);
		mFilterGallery.setAdapter(new FiltersAdapter(getActivity(), getImageCache()));
		mFilterGallery.setOnItemClickListener(mOnItemClickListener);
		mFilterGallery.setSelectionInt(0, false);
	}

	@Override
	protected void setupActionBar(final ActionBar actionBar,
			final ActionBarContainer actionBarContainer) {
		actionBarContainer.removeAllViews();
		actionBarContainer.setBackUpEnabled(true);
		// The back-up arrow goes through the activity's onBackPressed, so it acts like the back
		// key; the cast requires the host to be a ThemeCropImageActivity.
		actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				((ThemeCropImageActivity)getActivity()).onBackPressed();
			}
		});

		ActionBarDropDown text = new ActionBarDropDown(getActivity());
		text.setPrimaryText(R.string.main_footer_btn_name_effects);

		actionBarContainer.addStartView(text);
	}

	@Override
	protected void onSystemUiShow() {
		super.onSystemUiShow();
		mFilterGallery.setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.footer).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onSystemUiHide() {
		super.onSystemUiHide();
		getActivity().findViewById(R.id.footer).setVisibility(View.INVISIBLE);
		mFilterGallery.setVisibility(View.INVISIBLE);
	}

	/**
	 * Rebinds the visible cells after presets change, for example after thumbnails are replaced;
	 * does nothing if the gallery has no adapter.
	 */
	public void onNotifyDataSetChanged() {
		FiltersAdapter adapter = (FiltersAdapter) mFilterGallery.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adapter over the children of preset group 0. The count, items and ids all come from that
	 * group by position, so preset 0 must be a PresetGroup.
	 */
	class FiltersAdapter extends BaseImageTextAdapter {
		private PresetStore mPresetStore;
		private ImageBufferController mController;

		public FiltersAdapter(final Context context, final ImageCache imageCache) {
			super(context);
			mPresetStore = imageCache.getPresetStore();
			mController = imageCache.getImageBufferController();
		}

		@Override
		public int getCount() {
			return mPresetStore.getPresetById(0).getCount();
		}

		@Override
		public Object getItem(final int position) {
			return ((PresetGroup) mPresetStore.getPresetById(0)).getPresetByPosition(position);
		}

		@Override
		public long getItemId(final int position) {
			// The preset id doubles as the item id; setContent copies it into holder.id, which the
			// thumbnail callback matches against.
			return ((PresetGroup) mPresetStore.getPresetById(0)).getPresetByPosition(position).getId();
		}

		@Override
		protected void setContent(final int position, final ImageTextViewHolder holder) {
			Preset preset = (Preset)getItem(position);
			if (preset != null) {
				holder.preset = preset;

				// -1 marks a preset without a string resource, so its name is resolved through the
				// context instead.
				if (preset.getNameResId() != -1) {
					holder.text.setText(preset.getNameResId());
				} else {
					holder.text.setText(preset.getName(getContext()));
				}

				Bitmap bmpThumbnail = preset.getThumbnail();
				// A preset whose thumbnail has not been rendered yet falls back to the shared
				// pre-render thumbnail.
				if (bmpThumbnail == null) {
					holder.mainImage.setImageBitmap(mController.getPreRenderThumbnail());
				} else {
					holder.mainImage.setImageBitmap(bmpThumbnail);
				}

				// Only preset 3001 gets a 40% black overlay (alpha 102 of 255) on customImage;
				// every other cell hides that overlay.
				if (preset.getId() == 3001L) {
					int shadowColor = Color.argb(102, 0, 0, 0);
					holder.customImage.setBackgroundColor(shadowColor);
					holder.customImage.setVisibility(View.VISIBLE);
				} else {
					holder.customImage.setVisibility(View.INVISIBLE);
				}

				holder.focusRect.setVisibility(View.VISIBLE);

				// The long id is narrowed to int here, and the callback compares this value with
				// its long preset id.
				holder.id = (int)getItemId(position);
			}
			else {
				// Clearing the preset keeps a reused holder from still pointing at an earlier
				// item.
				holder.preset = null;
			}
		}
	}

	private ImageCache getImageCache() {
		return mImageCache;
	}

	private PresetStore getPresetStore() {
		return getImageCache().getPresetStore();
	}

	/**
	 * Loads the thumbnail render bitmap before any render is queued, then requests one thumbnail
	 * render for each non-null preset in group 0, each with its own callback.
	 */
	public void applyEffectToThumbnails() {
		EffectController controller = getImageCache().getEffectController();
		controller.loadThumbnailRenderBitmap();

		Preset preset = getPresetStore().getPresetById(0L);
		if (preset != null && preset instanceof PresetGroup) {
			PresetGroup presetGroup = (PresetGroup)preset;

			int count = presetGroup.getCount();
			for (int i = 0; i < count; ++i) {
				preset = presetGroup.getPresetByPosition(i);
				if (preset != null) {
					// Only the first request uses REMOVE_THUMBNAIL, which the log describes as
					// resetting earlier thumbnail tasks; every later preset uses NORMAL.
					if (i == 0) {
						Log.d(TAG, "reset effect thumbnail tasks for the first time");
						controller.applyEffect(getActivity(), preset, EffectController.getThumbnailRenderType(),
								new ThumbnailApplyEffectCallback(this, preset.getId()),
								PEConst.RenderOptions.REMOVE_THUMBNAIL,
								0L);
					} else {
						controller.applyEffect(getActivity(), preset, EffectController.getThumbnailRenderType(),
								new ThumbnailApplyEffectCallback(this, preset.getId()),
								PEConst.RenderOptions.NORMAL,
								0L);
					}
				}
			}
		}
	}

	/**
	 * Receives one preset's thumbnail render. The weak reference keeps a pending render from
	 * holding the fragment alive; both the completion callback and the main-thread run drop the
	 * result once the fragment is gone or being removed.
	 */
	private static class ThumbnailApplyEffectCallback implements IApplyEffectCallback, Runnable {
		private WeakReference<FilterFragment> mTarget;
		private FutureTask<Preset.IPresetResult> mResult;
		private long mPresetId;

		public ThumbnailApplyEffectCallback(final FilterFragment target, final long presetId) {
			mTarget = new WeakReference<FilterFragment>(target);
			mPresetId = presetId;
		}

		@Override
		public void onApplyEffectCompleted(final FutureTask<Preset.IPresetResult> result) {
			FilterFragment target = mTarget.get();

			if (target == null || target.isRemoving()) {
				return;
			}

			// Stored before posting so run can read it on the main thread; the callback is its own
			// Runnable, so each instance carries one result for one preset.
			mResult = result;
			target.mMainThreadHandler.post(this);
		}

		@Override
		public void run() {
			FilterFragment target = mTarget.get();

			if (target == null || target.isRemoving()) {
				return;
			}

			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d(TAG, "handler_success: Thumbnail");
			if (mResult != null && !mResult.isCancelled()) {
				Preset.IPresetResult presetResult = null;
				try {
					// On interruption or a failed render, presetResult stays null and nothing is
					// updated.
					presetResult = mResult.get();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (ExecutionException e1) {
					e1.printStackTrace();
				}

				if (presetResult != null) {
					Bitmap bmpThumbnail = presetResult.getBitmap();

					// Storing the bitmap on the preset lets setContent use it for cells bound
					// later, while the loop below patches cells already on screen whose holder id
					// matches.
					if (bmpThumbnail != null) {
						((PresetGroup)target.getPresetStore().getPresetById(0)).
							getPresetById(mPresetId).setThumbnail(bmpThumbnail);

						for (int i = 0; i < target.mFilterGallery.getChildCount(); i++)
						{
							View child = target.mFilterGallery.getChildAt(i);
							if (child == null) {
								continue;
							}
							BaseImageTextAdapter.ImageTextViewHolder holder = (BaseImageTextAdapter.ImageTextViewHolder)child.getTag();
							if (holder != null)
							{
								if (holder.id == mPresetId)
								{
									if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d(TAG, "Set thumbnail image id = " + mPresetId);
									holder.mainImage.setImageBitmap(bmpThumbnail);
								}
							}
						}

						// The progress dialog is dismissed only when the thumbnail for preset 1011
						// arrives.
						if (mPresetId == 1011L) {
							DialogUtils.dismissProgressDialog(target.getFragmentManager());
						}
					}
				}
			}
		}
	}
}
