/*
 * Builds, shows and dismisses a tip dialog with a rounded picture, a message, an optional "don't
 * show again" check box and one button. A Builder fills a shared Params object, and show() hands
 * it to DialogUtils under the tag "tip" inside a TipOnCreateDialogListener, whose onCreateDialog
 * constructs the TipDialog. The constructor inflates the layout and then fills the image, the
 * message and the button, in that order. A button click saves the inverted check box state under
 * the tip's key in the "PhotoEnhancer" preferences, dismisses the dialog through the same tag, and
 * then forwards the click. shouldShowTip reads that key back.
 */
package com.htc.photoenhancer.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcCompoundButton;
import com.htc.lib1.cc.widget.HtcIconButton;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.ImageUtil;

public class TipDialog extends Dialog {
    
    private Params mParam = null;
    private Bitmap mBitmap = null;
    
    /**
     * The stored value is the inverse of the box, so a checked box writes false, which
     * shouldShowTip later reads as "do not show". The dialog is dismissed before the caller's
     * listener runs.
     */
    private View.OnClickListener mBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {            
            if(mParam != null) {
                // The check box is looked up even when setupMessage hid it because there was no
                // check box text.
                HtcCheckBox htcCheckBox = (HtcCheckBox)getWindow().findViewById(android.R.id.checkbox);
                SharedPreferences sp = mParam.mContext.getSharedPreferences("PhotoEnhancer", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(mParam.mTipPreferenceKey, !htcCheckBox.isChecked());
                editor.apply();
                
                TipDialog.dismissTipDialog(mParam.mFragmentManager);
                
                if(mParam.mButtonListener != null) {
                    mParam.mButtonListener.onClick(v);
                }
            }            
        }
    };
    
    private HtcCompoundButton.OnCheckedChangeListener mCheckBoxListener = new HtcCompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(HtcCompoundButton buttonView,
                boolean isChecked) {
            // This writes the state back into the shared Params, so a new TipDialog built later
            // from the same listener starts with the box as the user last left it.
            mParam.mCheckBoxDefaultState = isChecked;
        }
        
    };

    /**
     * Private constructor, please use {#Builder} instead.
     * @param context
     * @param param
     */
    private TipDialog(Context context, Params param) {
        super(context, R.style.enhancer_tip_dialog);
        
        // With SRC_IN, the background keeps its own shape and alpha but every visible pixel
        // becomes white.
        getWindow().getDecorView().getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);        
        mParam = param;        
        // This must run after mParam is assigned, because every setup step reads from it.
        setupContentView();
    }
    
    private void setupContentView() {
        
        // The layout has to be inflated first, because setupImage, setupMessage and setupButtons
        // all look up views inside it.
        super.setContentView(R.layout.specific_enhancer_tips_content);
        setupImage();
        setupMessage();
        setupButtons();
    }
    
    private void setupImage() {
        int orientation = getContext().getResources().getConfiguration().orientation;
        int width = 0;
        int height = 0;
        boolean isLeftTop = false;
        boolean isRightTop = false;
        boolean isRightBottom = false;
        boolean isLeftBottom = false;
        Window window = getWindow();
        Point point = PEUtils.getRealScreenSize(getContext());

        // In landscape the dialog container is widened to 79% of the real screen width, and the
        // picture takes half of it with only its top-left corner rounded. For example, a 1920 px
        // wide screen gives a 1516 px container and a 758 px wide image.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            View container = window.findViewById(R.id.dialog_container);
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = (int) (point.x * 0.79f);
            width = params.width / 2;
            height = getContext().getResources().getDimensionPixelOffset(R.dimen.enhancer_tip_image_height);
            isLeftTop = true;

        } else {
            // In portrait the picture is half the long side by half the short side, with both top
            // corners rounded. For example, a 1080x1920 screen gives 960x540.
            width = Math.max(point.x, point.y) / 2;
            height = Math.min(point.x, point.y) / 2;
            isLeftTop = true;
            isRightTop = true;
        }
        
        ImageView imageView = (ImageView) getWindow().findViewById(R.id.pic);
        
        // Any earlier tip bitmap is recycled before a new one replaces it. On the first call from
        // the constructor the field is still null.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        mBitmap = getTipBitmap(mParam.mImageId, width, height, isLeftTop, isRightTop, isRightBottom, isLeftBottom);
        imageView.setImageBitmap(mBitmap);
        
    }
        
    private void setupMessage() {
        TextView tips = (TextView) getWindow().findViewById(R.id.message);
        tips.setText(mParam.mMessage);
        
        Window window = getWindow();
        // A null or empty check box text hides both the box and its label, which leaves only the
        // message.
        if(TextUtils.isEmpty(mParam.mCheckBoxMessage)) {
            window.findViewById(android.R.id.checkbox).setVisibility(View.GONE);
            window.findViewById(android.R.id.text1).setVisibility(View.GONE);
        } else {
            final HtcCheckBox checkbox = (HtcCheckBox) window.findViewById(android.R.id.checkbox);
            checkbox.setChecked(mParam.mCheckBoxDefaultState);
            checkbox.setOnCheckedChangeListener(mCheckBoxListener);
            
            final TextView tv = (TextView) window.findViewById(android.R.id.text1);
            tv.setText(mParam.mCheckBoxMessage);
                   
            // extend the check box touch area over its label
            checkbox.post(new Runnable() {
                
                @Override
                public void run() {
                    
                    // This runs in a post so that the hit rectangles are read after layout has
                    // given the views their bounds. The union covers the box and its label, and
                    // the parent's TouchDelegate sends touches anywhere in that area to the check
                    // box.
                    Rect textRect = new Rect();
                    tv.getHitRect(textRect);
                    
                    Rect cbRect = new Rect();
                    checkbox.getHitRect(cbRect);
                    
                    cbRect.union(textRect);                
                    
                    ((ViewGroup)checkbox.getParent()).setTouchDelegate(new TouchDelegate(cbRect, checkbox));
                }
            });
            
            // When the check box is shown, the message loses its bottom padding and the box gets a
            // top padding of margin_s_2 instead, which moves the gap between them onto the box.
            View messageView = window.findViewById(R.id.message);
            int left = messageView.getPaddingLeft();
            int top = messageView.getPaddingTop();
            int right = messageView.getPaddingRight();
            messageView.setPadding(left, top, right, 0);
            
            Resources r = mParam.mContext.getResources();
            int padding = r.getDimensionPixelOffset(R.dimen.margin_s_2);
            left = checkbox.getPaddingLeft();
            right = checkbox.getPaddingRight();
            int bot = checkbox.getPaddingBottom();
            checkbox.setPadding(left, padding, right, bot);
        }
    }
    
    /**
     * Set up button resources
     */
    private boolean setupButtons() {
        // Returns true only when button text was set. The click listener is attached even when the
        // button ends up hidden.
        boolean hasButtons = false;
        
        Window window = getWindow(); 
        Button buttonPositive = (Button)window.findViewById(R.id.button);
        buttonPositive.setOnClickListener(mBtnListener);
        // A null or empty text hides the button. Otherwise the text is shown, and it is in all
        // caps only in locales that HtcResUtil reports as all-caps.
        if(TextUtils.isEmpty(mParam.mButtonText)) {            
            buttonPositive.setVisibility(View.GONE);
        } else {
            buttonPositive.setText(mParam.mButtonText);
            buttonPositive.setVisibility(View.VISIBLE);
            ((HtcIconButton)buttonPositive).useSelectorWhenPressed(true);
            boolean allCaps = HtcResUtil.isInAllCapsLocale(mParam.mContext);
            buttonPositive.setAllCaps(allCaps);
            hasButtons = true;
        }
        
        return hasButtons;
    }
    
    /**
     * Decodes the resource, scales it to cover the limit box, crops it to exactly limitWidth x
     * limitHeight, and rounds the chosen corners. The decoded, scaled and cropped intermediates
     * are then recycled.
     */
    private Bitmap getTipBitmap(int resId, int limitWidth, int limitHeight, 
        boolean isLeftTop, boolean isRightTop, boolean isRightBottom,
        boolean isLeftBottom) {
        Bitmap bitmap = null;

        Bitmap srcImage = BitmapFactory.decodeResource(getContext().getResources(),
                resId);
        int imageWidth = srcImage.getWidth();
        int imageHeight = srcImage.getHeight();

        float aspectRatio = (float) imageWidth / (float) imageHeight;
        
        // fit the view size to image aspect ratio, and get the fit size
        int[] fitSize = calculateFitViewSize(srcImage.getWidth(),
                srcImage.getHeight(), limitWidth, limitHeight, aspectRatio);

        Bitmap fitImage = Bitmap.createScaledBitmap(srcImage, fitSize[0],
                fitSize[1], false);

        Bitmap cropBitmap = null;
        // If the scaled image is taller than it is wide, the crop starts at y 0 and is centred
        // horizontally. Otherwise it starts at x 0 and is centred vertically. For example, a fit
        // of 960x720 for a 960x540 limit gives startY = (720 - 540) / 2 = 90.
        if (fitSize[1] > fitSize[0]) {
            int startX = (fitSize[0] - limitWidth) / 2;
            cropBitmap = Bitmap.createBitmap(fitImage, startX, 0, limitWidth,
                    limitHeight);
        } else {
            int startY = (fitSize[1] - limitHeight) / 2;
            cropBitmap = Bitmap.createBitmap(fitImage, 0, startY, limitWidth, limitHeight);
        }
        
        bitmap = ImageUtil.getRoundedBitmap(cropBitmap, getContext()
        .getResources().getDimensionPixelSize(R.dimen.pe_tip_corner_radius),
        isLeftTop, isRightTop, isRightBottom, isLeftBottom);

        if (srcImage != null && !srcImage.isRecycled()) {
            srcImage.recycle();
        }

        if (fitImage != null && !fitImage.isRecycled()) {
            fitImage.recycle();
        }

        if (cropBitmap != null && !cropBitmap.isRecycled()) {
            cropBitmap.recycle();
        }

        return bitmap;
    }
    
    /**
     * Calculate the fit view size from the source image
     * 
     * @param originalWidth
     * @param originalHeight
     * @param viewWidth
     * @param viewHeight
     * @param aspectRatio
     * @return
     */
    private int[] calculateFitViewSize(final int originalWidth, final int originalHeight,
            final int viewWidth, final int viewHeight, final float aspectRatio) {
        // Makes a cover fit: the width is set to the view width first, and if the resulting height
        // falls short, both sides are scaled up until the height matches the view. For example,
        // aspect 4:3 with a 960x540 view gives 960x720, so no scale-up is needed. With a 960x800
        // view, 720 < 800, so the scale is 800 / 720 ≈ 1.11 and the fit becomes 1066x800.
        int fitWidth = 0;
        int fitHeight = 0;
        
        fitWidth = viewWidth;
        fitHeight = (int) ((float) fitWidth / aspectRatio);
        
        if (fitHeight < viewHeight) {
            float scale = (float)viewHeight / (float)fitHeight;
            fitHeight = viewHeight;
            fitWidth = (int) ((float)fitWidth * scale);
        }

        return new int[] { fitWidth, fitHeight };
    }
    
    /**
     * Indicate whether to show tip dialog.
     * @param tipPreferenceKey
     * @return
     */
    public static boolean shouldShowTip(Context context, String tipPreferenceKey) {
        // A key that was never saved defaults to true, so each tip shows until its button has been
        // pressed with the box checked. The result is simply the stored value.
        boolean shouldShowTip = true;
        SharedPreferences sharedPreferences = context.getSharedPreferences("PhotoEnhancer", Context.MODE_PRIVATE);
        boolean valueLock = sharedPreferences.getBoolean(tipPreferenceKey, true);
        if(valueLock) {
            shouldShowTip = true;
        } else {
            shouldShowTip = false;
        }
        return shouldShowTip;
    }
    
    /**
     * To dismiss tip dialog.
     * @param fragmentManager
     */
    public static void dismissTipDialog(FragmentManager fragmentManager) {
        // Dismissal goes through the same "tip" tag that Builder.show uses to show the dialog.
        DialogUtils.dismissDialog(fragmentManager, "tip");
    }
    
    /**
     * Management of parameters
     */
    private static class Params {
        
        /**
         * The same Params instance is held by the Builder, the create-dialog listener and every
         * TipDialog made from it, so changes to it are shared.
         */
        private Context mContext;
        private FragmentManager mFragmentManager;
        
        private int mImageId = -1;
        private CharSequence mMessage;
        private CharSequence mCheckBoxMessage;
        private boolean mCheckBoxDefaultState = false;
        
        private CharSequence mButtonText;
        private View.OnClickListener mButtonListener;
        
        private boolean mCancelable;
        private DialogInterface.OnCancelListener mOnCancelListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        /**
         * This is the preferences key that both the button click and shouldShowTip use.
         */
        private String mTipPreferenceKey;
        /**
         * Constructor
         * @param context
         * @param fragmentManager
         */
        private Params(Context context, FragmentManager fragmentManager,
                String tipPreferenceKey) {
            mContext = context;
            mFragmentManager = fragmentManager;
            mTipPreferenceKey = tipPreferenceKey;
            // The only defaults here are cancelable true and the check box unchecked. The message,
            // image and button are filled in only through the Builder setters.
            mCancelable = true; // default cancelable
        }
    }
    
    /**
     * To show tip dialog
     * 
     * @param context
     * @param fragmentManager
     * @param tipPreferenceKey
     * 
     */
    public static class Builder {

        private Params mParam;

        /**
         * Constructor
         * 
         * @param context
         * @param fragmentManager
         * @param tipPreferenceKey
         */
        public Builder(Context context, FragmentManager fragmentManager,
                String tipPreferenceKey) {
            mParam = new Params(context, fragmentManager, tipPreferenceKey);
        }

        /**
         * Set required message
         * @param resId
         * @return
         */
        public Builder setMessage(int resId) {
            // Text is resolved right away through the context given to the builder, so later
            // changes to the context's configuration are not reflected.
            mParam.mMessage = mParam.mContext.getText(resId);
            return this;
        }
        
        /**
         * Set IMAGE resource id
         * 
         * @param resId
         * @return
         */
        public Builder setImage(int resId) {
            mParam.mImageId = resId;
            return this;
        }
        
        public Builder setCheckBoxMessage(int resId) {
            mParam.mCheckBoxMessage = mParam.mContext.getText(resId);
            return this;
        }
        
        public Builder setButton(int text_id, View.OnClickListener listener) {
            mParam.mButtonText = mParam.mContext.getText(text_id);
            mParam.mButtonListener = listener;
            return this;
        }
        
        /**
         * Set indicator whether the dialog is cancelable or not.  Default is true.
         * @param cancelable flag indicates that the dialog is cancelable or not.
         */
        public Builder setCancelable(boolean cancelable) {
            mParam.mCancelable = cancelable;
            return this;
        }
        
        public void show() {
            // The dialog object is not created here. DialogUtils calls the listener's
            // onCreateDialog, and the cancel and dismiss listeners are passed straight from
            // Params.
            DialogUtils.showDialog(mParam.mFragmentManager,
                    new TipOnCreateDialogListener(mParam),
                    "tip",
                    mParam.mCancelable, mParam.mOnCancelListener,
                    mParam.mOnDismissListener);
        }
    }
    
    @SuppressWarnings("serial")
    private static class TipOnCreateDialogListener implements DialogUtils.OnCreateDialogListener {

        private Params mParam;
        
        /**
         * Non default constructor
         * @param param
         */
        public TipOnCreateDialogListener(Params param) {
            mParam = param;
        }
        
        @Override
        public Dialog onCreateDialog(Activity owner) {
            // The dialog is built with the context stored in Params, not with the owner activity
            // that is passed in.
            return new TipDialog(mParam.mContext, mParam);
        }
    }
}
