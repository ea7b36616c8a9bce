/*
 * Shows one slide page of promotion content: an image, a subject and a content text taken from a
 * PromotionItem. create stores the page number and three resource ids in the fragment's arguments
 * Bundle, so the framework can re-create the fragment with the same data. onCreate copies them
 * into fields. onCreateView inflates the page and fills each view only when its id is not -1.
 */
package com.htc.photoenhancer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.photoenhancer.utility.PromotionInfoHelper;

public class SlidePageFragment extends Fragment {

    private int mPageNumber;
    private int mDrawableResId;
    private int mSubjectResId;
    private int mContentResId;

    /**
     * Use this factory instead of the constructor; without arguments, getArguments returns null
     * and onCreate throws.
     */
    public static SlidePageFragment create(int pageNumber, PromotionInfoHelper.PromotionItem item) {
        SlidePageFragment fragment = new SlidePageFragment();
        Bundle args = new Bundle();
        args.putInt("page", pageNumber);
        args.putInt("drawable", item.getDrawableResId());
        args.putInt("subject", item.getSubjectResId());
        args.putInt("content", item.getContentResId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Each key is always written by create, so the values come from the item and not from
        // defaults.
        mPageNumber = args.getInt("page");
        mDrawableResId = args.getInt("drawable");
        mSubjectResId = args.getInt("subject");
        mContentResId = args.getInt("content");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Instantiate a new layout XML file for each page.
        final View rootView = inflater.inflate(R.layout.specific_enhancer_slide_page, container, false);
        // -1 marks a missing resource, and that view keeps what the layout gives it; the id is
        // read again from the arguments, which hold the same value as the field.
        if (mDrawableResId != -1) {
            ImageView i = (ImageView) rootView.findViewById(R.id.image);
            i.setImageResource(getArguments().getInt("drawable"));
        }
        if (mSubjectResId != -1) {
            TextView t = (TextView) rootView.findViewById(R.id.subject);
            t.setText(getArguments().getInt("subject"));
        }
        if (mContentResId != -1) {
            TextView t = (TextView) rootView.findViewById(R.id.content);
            t.setText(getArguments().getInt("content"));
        }

        return rootView;
    }

}
