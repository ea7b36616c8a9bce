/*
 * Builds the intro page in code as one RelativeLayout: an icon at the top, a two-word title below
 * it, a short description below the title, and a terms statement with two tappable links. The
 * statement sits just above a footer that holds two buttons. The views are positioned relative to
 * one another by the ids from IdResources, so each setId call is what lets a later rule such as
 * BELOW or ABOVE find its anchor. The right button stores acceptance in IntroPreferences and
 * finishes the host with RESULT_OK. The left button finishes it with RESULT_CANCELED and leaves
 * the preference untouched.
 */
package com.htc.album.AlbumIntro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumIntro.widgets.IntroPageFragmentBase;
import com.htc.album.DimenResources;
import com.htc.album.IdResources;
import com.htc.album.StringResources;
import com.htc.album.StyleResources;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.album.helper.IntroPreferences;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterTextButton;

public class FragmentNonHtcIntro extends IntroPageFragmentBase {

	public static String PAGE_ID = "FragmentNonHtcIntro";

	/**
	 * These are null until onCreateView builds the footer, and then they hold the footer and the
	 * two buttons made in onUpdateFooterButton.
	 */
	private HtcFooter mFooter = null;
	private HtcFooterTextButton mLeftButton = null;
	private HtcFooterTextButton mRightButton = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Context context = getActivity();

		RelativeLayout pageRootView = new RelativeLayout(context);
		pageRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		{ 
			RelativeLayout.LayoutParams iconViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iconViewLayoutParams.topMargin = LayoutConstants.getAdjustedEvenDimen(getActivity(), DimenResources.gallery_nonhtc_intro_main_icon_top_margin);
			iconViewLayoutParams.bottomMargin = LayoutConstants.getAdjustedEvenDimen(getActivity(), DimenResources.gallery_nonhtc_intro_main_icon_bot_margin);
			iconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			iconViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			// icon1
			ImageView iconView1 = new ImageView(context);
			// The title block uses this id in its BELOW rule, so removing it would move the title
			// to the top of the page.
			iconView1.setId(IdResources.page_intro_image1);

			pageRootView.addView(iconView1, iconViewLayoutParams);
		}

		{
			TextView title1View = new TextView(context);
			title1View.setId(IdResources.page_intro_title_htc);
			title1View.setTextAppearance(context, StyleResources.gallery_02);
			title1View.setText(HtcConfigurationHelper.toUpperCase(context, context.getResources().getString(StringResources.gallery_intro_title_htc)));

			RelativeLayout.LayoutParams title1LayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Placing the second word RIGHT_OF the first keeps both on one line, and the parent's
			// CENTER_HORIZONTAL gravity centres the pair as a unit.
			title1LayoutParams.addRule(RelativeLayout.RIGHT_OF, IdResources.page_intro_title_htc);

			TextView title2View = new TextView(context);
			title2View.setId(IdResources.page_intro_title_gallery);
			title2View.setTextAppearance(context, StyleResources.gallery_03);
			title2View.setText(HtcConfigurationHelper.toUpperCase(context, context.getResources().getString(StringResources.gallery_intro_title_gallery)));

			RelativeLayout titleViewRoot = new RelativeLayout(context);
			RelativeLayout.LayoutParams titleViewRootLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			titleViewRootLayoutParams.addRule(RelativeLayout.BELOW, IdResources.page_intro_image1);
			titleViewRootLayoutParams.bottomMargin = LayoutConstants.getDimenM6(context);
			// The description below uses this id in its BELOW rule.
			titleViewRoot.setId(IdResources.page_intro_title);
			titleViewRoot.setGravity(Gravity.CENTER_HORIZONTAL);
			titleViewRoot.addView(title1View);
			titleViewRoot.addView(title2View, title1LayoutParams);

			pageRootView.addView(titleViewRoot, titleViewRootLayoutParams);

		}

		{
			RelativeLayout.LayoutParams newsTitleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			newsTitleLayoutParams.addRule(RelativeLayout.BELOW, IdResources.page_intro_title);
			newsTitleLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(DimenResources.gallery_M2x3);
			newsTitleLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(DimenResources.gallery_M2x3);

			TextView tvNewsTitle = new TextView(context);
			tvNewsTitle.setId(IdResources.page_intro_text1);
			tvNewsTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			tvNewsTitle.setTextAppearance(context, StyleResources.list_secondary_m);
			// The resource id is passed directly here, and TextView resolves it to the string.
			tvNewsTitle.setText(StringResources.gallery_intro_short_description);
			
			pageRootView.addView(tvNewsTitle, newsTitleLayoutParams);
		}

		{

			String termsConditions = context.getResources().getString(StringResources.gallery_terms_conditions);
			ClickableSpan termsConditionsCS = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					// The activity is looked up at click time instead of when the span is built,
					// so the click uses whatever activity holds the fragment when it is tapped.
					IntroLinkLauncher.openTermsConditions(getActivity());
				}
			};

			String privacyPolicy = context.getResources().getString(StringResources.gallery_privacy_policy);
			ClickableSpan privacyPolicyCS = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					IntroLinkLauncher.openPrivacyPolicy(getActivity());
				}
			};

			// The two link labels are inserted into the statement, for example "Read %s and %s."
			// with "Terms" and "Privacy" gives "Read Terms and Privacy.".
			String description = String.format(context.getResources().getString(StringResources.gallery_termsconditions_statement), termsConditions, privacyPolicy);

			SpannableString spannableDescription = new SpannableString(description);
			// Using that example, indexOf("Terms") is 5, so the span covers 5 to 10. indexOf
			// returns the first match, so label text appearing earlier in the statement would take
			// the span, and a missing placeholder gives -1, which makes setSpan throw.
			int startIndex = description.indexOf(termsConditions);
			spannableDescription.setSpan(termsConditionsCS, startIndex, startIndex + termsConditions.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			startIndex = description.indexOf(privacyPolicy);
			spannableDescription.setSpan(privacyPolicyCS, startIndex, startIndex + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			RelativeLayout.LayoutParams termsConditionsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// This rule anchors the statement to the footer id, which is assigned only when the
			// footer is built.
			termsConditionsLayoutParams.addRule(RelativeLayout.ABOVE, IdResources.footer);
			termsConditionsLayoutParams.leftMargin = LayoutConstants.getDimenM1(context);
			termsConditionsLayoutParams.rightMargin = LayoutConstants.getDimenM1(context);
			termsConditionsLayoutParams.bottomMargin = LayoutConstants.getDimenM4(context);

			TextView tvTermsConditions = new TextView(context);
			tvTermsConditions.setId(IdResources.page_intro_text2);
			tvTermsConditions.setTextAppearance(context, StyleResources.darklist_secondary_s);
			tvTermsConditions.setText(spannableDescription);
			// Without LinkMovementMethod, taps never reach the ClickableSpans and the links do
			// nothing.
			tvTermsConditions.setMovementMethod(LinkMovementMethod.getInstance());

			pageRootView.addView(tvTermsConditions, termsConditionsLayoutParams);
		}

		// enableFooterBar returns true here, so the footer is always built, and its buttons are
		// added right after it joins the layout.
		if (true == enableFooterBar()) {
			RelativeLayout.LayoutParams footerBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			footerBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mFooter = new HtcFooter(getActivity());
			mFooter.setId(IdResources.footer);
			mFooter.SetDisplayMode(2);
			pageRootView.addView(mFooter, footerBarLayoutParams);

			onUpdateFooterButton(mFooter);
		}

		return pageRootView;
	}

	@Override
	public boolean enableFooterBar() {

		// Returning false would skip the footer and its buttons, leaving the page with no way to
		// accept or decline.
		return true;
	}

	@Override
	public void onUpdateFooterButton(HtcFooter footer) {
		// The left button is added first, so it appears before the right button in the footer.
		Activity activity = getActivity();
		mLeftButton = new HtcFooterTextButton(activity);
		mLeftButton.setText(StringResources.gallery_button_no_thanks);
		mLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				// Because the preference stays unset, ActivityNonHtcIntro's onResume check still
				// finds the terms not accepted.
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
			}
		});

		footer.addView(mLeftButton);

		mRightButton = new HtcFooterTextButton(activity);
		mRightButton.setText(StringResources.gallery_button_sure);
		mRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				// The acceptance is saved before finish so that the stored state already matches
				// the RESULT_OK the caller receives.
				IntroPreferences.setTermsAccepted(activity, true);
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		});

		footer.addView(mRightButton);
	}

}
