/*
 * Base model for an effect preset: id, display name, icon, thumbnail, optional editor and an
 * ordered list of effects. applyEffect runs the effects in insertion order, and appendToXml writes
 * them in the same order. copy asks the subclass for a blank instance through getNewInstance and
 * fills it through copyInternal. The display name is the explicit name if one is set, else the
 * NameHelper's resource id, else the stored resource id.
 */
package com.htc.photoenhancer.Effect;

import android.content.Context;
import android.graphics.Bitmap;

import com.htc.photoenhancer.ImageBufferController;
import com.htc.photoenhancer.edit.IEditor;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Preset {

    private long mId;
    private int mIconResId;
    private String mName;
    /**
     * -1 means no resource id has been set.
     */
    private int mNameResId = -1;
    private Bitmap mThumbnail;

    private IEditor mEditor;
    private boolean mIsDefault;
    private NameHelper mNameHelper = null;

    private ArrayList<EffectStore.IEffect> mEffects = new ArrayList<EffectStore.IEffect>();

    public Preset(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setNameHelper(NameHelper helper) {
        mNameHelper = helper;
    }

    public void setNameResId(int resId) {
        mNameResId = resId;
    }

    public int getNameResId() {
        // A NameHelper, once set, overrides the stored resource id.
        return mNameHelper == null ? mNameResId : mNameHelper.getNameResId();
    }

    public String getName(Context context) {
        // When no explicit name is set, getNameResId must yield a valid string resource, because
        // it is loaded through the context.
        return mName != null ? mName : context.getString(getNameResId());
    }

    public void setName(String name) {
        mName = name;
    }

    public void setIconResId(int resId) {
        mIconResId = resId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public boolean hasIcon() {
        // Resource id 0 means no icon.
        return getIconResId() != 0;
    }

    public void addEffect(EffectStore.IEffect effect) {
        // Null effects are ignored, so getCount counts only real effects.
        if (effect != null) {
            mEffects.add(effect);
        }
    }

    public ArrayList<EffectStore.IEffect> getEffects() {
        // Returns the live list, so callers that change it change this preset.
        return mEffects;
    }

    public EffectStore.IEffect getEffect(int index) {
        // Out-of-range indexes, negatives included, return null instead of throwing.
        return (index < 0 || index >= mEffects.size()) ? null : mEffects.get(index);
    }

    public int getCount() {
        return mEffects.size();
    }

    public void setEditor(IEditor editor) {
        // The editor is linked back to this preset before it is stored, so it can reach its owner.
        if (editor != null) {
            editor.setPreset(this);
        }
        mEditor = editor;
    }

    public IEditor getEditor() {
        return mEditor;
    }

    public void setThumbnail(Bitmap bitmap) {
        mThumbnail = bitmap;
    }

    public Bitmap getThumbnail() {
        return mThumbnail;
    }

    public void releaseThumbnail() {
        // Because copy shares the thumbnail bitmap by reference, recycling it here also recycles
        // the copy's thumbnail.
        if (mThumbnail != null && !mThumbnail.isRecycled()) {
            mThumbnail.recycle();
            mThumbnail = null;
        }
    }

    public void setDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public void applyEffect(Context context, ImageBufferController.ImageBuffer buffer, ImageBufferController imageBufferController, EffectController.RenderCallable.EffectCallback effectCallback) {
        // Effects run in list order against the same buffer and callback.
        for (EffectStore.IEffect effect : mEffects) {
            if (effect != null) {
                effect.applyEffect(context, buffer, imageBufferController, effectCallback);
            }
        }
    }

    public abstract boolean canAddToRecentlyUsed();

    /**
     * Must return a fresh instance of the concrete subclass; copy then fills it in.
     */
    protected abstract Preset getNewInstance();

    /**
     * The editor and effects are deep-copied through their own copy methods, and the new editor is
     * repointed at the target preset. The thumbnail bitmap and name helper are shared by
     * reference. mId and mIsDefault are not copied.
     */
    protected void copyInternal(Preset preset) {
        preset.mIconResId = mIconResId;
        preset.mName = mName;
        preset.mNameHelper = mNameHelper;
        preset.mNameResId = mNameResId;
        preset.mThumbnail = mThumbnail;
        preset.mEditor = mEditor != null ? mEditor.copy() : null;
        if (preset.mEditor != null) {
            preset.mEditor.setPreset(preset);
        }
        // Clearing first stops effects already in the target from surviving the copy.
        preset.mEffects.clear();
        for (EffectStore.IEffect effect : mEffects) {
            if (effect != null) {
                preset.addEffect(effect.copy());
            }
        }
    }

    public Preset copy() {
        // The copy's id and default flag are whatever getNewInstance sets, not this preset's.
        Preset preset = getNewInstance();
        copyInternal(preset);

        return preset;
    }

    /**
     * Each effect's element is added directly under root; the context is not used here, only by
     * subclasses that override this method.
     */
    public void appendToXml(Context context, Document dom, Element root) {
        for (EffectStore.IEffect effect : mEffects) {
            if (effect != null) {
                effect.appendToXml(dom, root);
            }
        }
    }

    /**
     * Result of applying a preset: the rendered bitmap paired with an editor timestamp.
     */
    public interface IPresetResult {
        public void setBitmap(Bitmap bitmap);
        public Bitmap getBitmap();
        public void setEditorTimestamp(long timestamp);
        public long getEidtorTimestamp();
    }

    /**
     * Plain mutable holder that implements IPresetResult.
     */
    public static class PresetResult implements IPresetResult {
        private Bitmap mBitmap;
        private long mEditorTimestamp;

        @Override
        public void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        @Override
        public Bitmap getBitmap() {
            return mBitmap;
        }

        @Override
        public void setEditorTimestamp(long timestamp) {
            mEditorTimestamp = timestamp;
        }

        @Override
        public long getEidtorTimestamp() {
            return mEditorTimestamp;
        }
    }

    /**
     * Supplies the name's resource id when it is read, rather than fixing it when set.
     */
    public interface NameHelper {
        public int getNameResId();
    }
}
