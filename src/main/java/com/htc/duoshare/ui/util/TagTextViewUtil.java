/*
 * Turns "#" tags typed into an edit box into rendered chips and caps the text at 64 characters. On
 * every edit, afterTextChanged removes all ImageSpans, rescans the text with mPattern, and draws
 * each match as a styled TextView into a bitmap. That bitmap is set as an ImageSpan over the
 * match, and the match's offsets go into two parallel index lists. Both the context and the edit
 * text are weak references, and release clears them.
 */
package com.htc.duoshare.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.duoshare.R;
import com.htc.lib1.cc.widget.HtcEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagTextViewUtil {
    private long _toastShownTime;
    /**
     * Parallel lists: entry i of each gives the start and exclusive end of the i-th tag, rebuilt
     * in text order on every edit.
     */
    private ArrayList<Integer> mTagsIndexStart = new ArrayList<Integer>();
    private ArrayList<Integer> mTagsIndexEnd = new ArrayList<Integer>();
    /**
     * A tag is "#" followed by a character that is not a digit, whitespace or listed punctuation,
     * then any run of such characters where digits are allowed. For example, "#trip2024 nice"
     * matches "#trip2024" at 0 to 9, "#2go" matches nothing, and "#a-b" matches only "#a".
     */
    private Pattern mPattern = Pattern.compile("#[^\\d~!@#$%^&*()_+{}|:\"<>?`=\\;',./\\s\\-\\[\\]]([^~!@#$%^&*()_+{}|:\"<>?`=\\;',./\\s\\-\\[\\]]*)");
    public WeakReference<Context> mContext;
    public WeakReference<HtcEditText> mEditText;

    public TagTextViewUtil(Context context, HtcEditText editText) {
        mContext = new WeakReference<Context>(context);
        mEditText = new WeakReference<HtcEditText>(editText);
        init();
    }

    private void init() {
        setupDescription();
    }

    public void release() {
        // After release, getText returns an empty string and setupDefaultTags does nothing.
        if (mContext != null) {
            mContext.clear();
            mContext = null;
        }
        if (mEditText != null) {
            mEditText.clear();
            mEditText = null;
        }
    }

    public ArrayList<Integer> getTagIndexStart() {
        // Returns the live list, which is cleared and refilled on each edit rather than copied.
        return mTagsIndexStart;
    }

    public ArrayList<Integer> getTagIndexEnd() {
        return mTagsIndexEnd;
    }

    public String getText() {
        return mEditText != null ? mEditText.get().getText().toString() : "";
    }

    private void setupDescription() {
        final HtcEditText description = mEditText.get();
        if (description == null) {
            Log.e("TagTextViewUtil", "setupDescription(), description is null");
        } else {
            description.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Old chips are removed first so that edited or deleted tags do not keep stale
                    // images.
                    ImageSpan[] colorSpans = s.getSpans(0, description.getText().length(), ImageSpan.class);
                    for (ImageSpan colorSpan : colorSpans) {
                        s.removeSpan(colorSpan);
                    }
                    mTagsIndexStart.clear();
                    mTagsIndexEnd.clear();
                    Matcher matcher = mPattern.matcher(s.toString());
                    // Each later search restarts at the previous match's end.
                    for (boolean matchFound = matcher.find(); matchFound; matchFound = matcher.find(matcher.end())) {
                        // The pattern has one group, so this body runs once per match, with
                        // group(0) being the whole tag including "#".
                        for (int i = 0; i < matcher.groupCount(); i++) {
                            String matchedStr = matcher.group(i);
                            TextView tv = createContactTextView(matchedStr);
                            BitmapDrawable bd = (BitmapDrawable) convertViewToDrawable(tv);
                            bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
                            s.setSpan(new ImageSpan(bd), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mTagsIndexStart.add(matcher.start());
                            mTagsIndexEnd.add(matcher.end());
                        }
                        // Once a match reaches the end of the text there is nothing left to
                        // search, so the loop stops. For example, "#a" has length 2 and end 2, and
                        // 3 > 2.
                        if (matcher.end() + 1 > s.toString().length()) {
                            break;
                        }
                    }
                }
            });
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(64) {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // LengthFilter returns null when the input fits and otherwise the part that
                    // fits, so a non-null result means input was cut.
                    CharSequence res = super.filter(source, start, end, dest, dstart, dend);
                    long interval = System.currentTimeMillis() - _toastShownTime;
                    // Toasts are throttled to one per 2000 ms; since _toastShownTime starts at 0,
                    // the first overflow always shows one.
                    if (res != null && interval > 2000) {
                        Toast.makeText(mContext.get(),
                                R.string.duo_share_publish_description_maximum_warning,
                                Toast.LENGTH_SHORT).show();
                        _toastShownTime = System.currentTimeMillis();
                    }
                    return res;
                }
            };
            description.setFilters(FilterArray);
        }
    }

    public void setupDefaultTags(final String tags) {
        if (mEditText != null) {
            final HtcEditText description = mEditText.get();
            if (description != null && tags != null) {
                // setText fires the watcher above, so default tags are turned into chips at once.
                description.setText(tags);
            }
        }
    }

    private TextView createContactTextView(String text) {
        TextView tv = new TextView(mContext.get());
        tv.setText(text);
        tv.setTextSize(50.0f);
        tv.setTextColor(Color.rgb(0x00, 0x66, 0xCC));
        tv.setBackground(mContext.get().getResources().getDrawable(R.drawable.duo_share_style));
        return tv;
    }

    private Object convertViewToDrawable(View view) {
        // An UNSPECIFIED spec lets the view measure at its natural size, and that size then fixes
        // the layout and the bitmap dimensions.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);
        view.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = view.getDrawingCache();
        // The drawable wraps a mutable copy of the drawing cache, because destroyDrawingCache on
        // the next line releases the cache bitmap.
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        view.destroyDrawingCache();
        return new BitmapDrawable(viewBmp);
    }
}
