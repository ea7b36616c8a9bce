/*
 * Parses the shipped promotion XML resource through PromotionInfoHelper.parseXml and checks that
 * the one item it holds points at the expected drawable, subject and content resources.
 */
package com.htc.photoenhancer.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.htc.photoenhancer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The landing page's promotion pages, read from the shipped promotion list. */
@RunWith(RobolectricTestRunner.class)
public class PromotionInfoHelperTest {
    @Test
    public void promotionItemsResolveTheirArtAndTexts() {
        Context context = RuntimeEnvironment.getApplication();
        // parseXml takes a context and an XML resource id, and it returns a PromotionInfo whose
        // items are read back by index.
        PromotionInfoHelper.PromotionInfo info = PromotionInfoHelper.parseXml(context, R.xml.pe_promotion_items);
        assertEquals(1, info.getItemCount());
        // Index 0 can be used only because the count above is exactly one. Each getter gives a
        // resource id, which is compared with the generated R constant rather than with resolved
        // text or art.
        PromotionInfoHelper.PromotionItem item = info.getItem(0);
        assertEquals(R.drawable.pe_promotion_1, item.getDrawableResId());
        assertEquals(R.string.pe_promotion_subject_1, item.getSubjectResId());
        assertEquals(R.string.pe_promotion_content_1, item.getContentResId());
    }
}
