/*
 * Builds a PromotionInfo from an XML resource by walking it with a pull parser. A
 * "pe_promotion_info" tag supplies the version, each "item" tag appends an empty PromotionItem,
 * and "drawable", "subject" and "content" tags fill in the most recently appended item. Each of
 * those names is resolved to a resource id in the app's own package: drawable names as drawables,
 * the other two as strings. Parse and read errors are logged rather than thrown, so the caller
 * gets whatever was filled in before the failure.
 */
package com.htc.photoenhancer.utility;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PromotionInfoHelper {

    /**
     * The resource parser is closed in finally whether parsing succeeds or fails. A document with
     * none of the recognised tags yields version "" and no items.
     */
    public static PromotionInfo parseXml(Context ctx, int xmlFileResId) {

        PromotionInfo pInfo = new PromotionInfo();
        XmlResourceParser xmlParser = ctx.getResources().getXml(xmlFileResId);
        PromotionXmlParser parser = new PromotionXmlParser();
        try {
            parser.parse(ctx, xmlParser, pInfo);

        } catch (XmlPullParserException e) {

            Log.w("PromotionInfoHelper", "parse xml failed:", e);
        } catch (IOException e) {

            Log.w("PromotionInfoHelper", "open xml failed:", e);
        } finally {

            if (xmlParser != null) {
                xmlParser.close();
            }
        }

        return pInfo;
    }

    private static abstract class AbsPromotionXmlParser {

        /**
         * Each subclass handles one tag name and is called while the parser sits on that tag's
         * START_TAG.
         */
        protected abstract void parseContent(final Context ctx, XmlPullParser parser,
                String tagName, PromotionInfo pInfo) throws XmlPullParserException, IOException;
    }

    private static class PromotionXmlParser extends AbsPromotionXmlParser {

        public void parse(final Context ctx, XmlPullParser parser, PromotionInfo pInfo)
                throws XmlPullParserException, IOException {

            int event = 0;
            // Only START_TAG events are dispatched; text and end events are skipped here. The
            // text-reading sub-parsers advance through their element's END_TAG, so this loop
            // resumes after that element.
            while (XmlPullParser.END_DOCUMENT != (event = parser.next())) {
                String tagName = parser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:

                        parseContent(ctx, parser, tagName, pInfo);
                        break;

                    default:
                        break;
                }
            }
        }

        protected void parseContent(final Context ctx, XmlPullParser parser, String tagName,
                PromotionInfo pInfo) throws XmlPullParserException, IOException {

            // Tags are matched by exact name, and any other tag is ignored. A missing version
            // attribute stores null in place of the "" default.
            if ("pe_promotion_info".equals(tagName)) {
                pInfo.mVersionCode = parser.getAttributeValue(null, "version");
            } else if ("item".equals(tagName)) {
                new PromotionItemParser().parseContent(ctx, parser, tagName, pInfo);
            } else if ("drawable".equals(tagName)) {
                new DrawableItemParser().parseContent(ctx, parser, tagName, pInfo);
            } else if ("subject".equals(tagName)) {
                new SubjectItemParser().parseContent(ctx, parser, tagName, pInfo);
            } else if ("content".equals(tagName)) {
                new ContentItemParser().parseContent(ctx, parser, tagName, pInfo);
            }
        }
    }

    /**
     * Only appends an item. Attributes of the item tag are not read, and its child tags are
     * handled when the outer loop reaches them.
     */
    private static class PromotionItemParser extends AbsPromotionXmlParser {

        protected void parseContent(final Context ctx, XmlPullParser parser, String tagName,
                PromotionInfo pInfo) throws XmlPullParserException, IOException {

            pInfo.mItems.add(new PromotionItem());
        }
    }

    private static class SubjectItemParser extends AbsPromotionXmlParser {

        protected void parseContent(final Context ctx, XmlPullParser parser, String tagName,
                PromotionInfo pInfo) throws XmlPullParserException, IOException {

            // Fills the last item in the list, so the XML must place each subject tag after an
            // item tag; with no item yet, the index size - 1 is -1.
            PromotionItem item = pInfo.mItems.get(pInfo.mItems.size() - 1);
            int event = 0;

            // Reads up to the first END_TAG and passes every text event to the setter, so with
            // several non-empty text events the last one wins.
            while (XmlPullParser.END_TAG != (event = parser.next())) {
                if (XmlPullParser.TEXT == parser.getEventType()) {
                    item.setSubjectName(ctx, parser.getText());
                }
            }
        }
    }

    private static class DrawableItemParser extends AbsPromotionXmlParser {

        protected void parseContent(final Context ctx, XmlPullParser parser, String tagName,
                PromotionInfo pInfo) throws XmlPullParserException, IOException {

            // Same pattern as the subject parser, storing the text as the drawable name; it also
            // needs a preceding item tag.
            PromotionItem item = pInfo.mItems.get(pInfo.mItems.size() - 1);
            int event = 0;

            while (XmlPullParser.END_TAG != (event = parser.next())) {
                if (XmlPullParser.TEXT == parser.getEventType()) {
                    item.setDrawableName(ctx, parser.getText());
                }
            }
        }
    }

    private static class ContentItemParser extends AbsPromotionXmlParser {

        protected void parseContent(final Context ctx, XmlPullParser parser, String tagName,
                PromotionInfo pInfo) throws XmlPullParserException, IOException {

            // Same pattern, storing the text as the content string name.
            PromotionItem item = pInfo.mItems.get(pInfo.mItems.size() - 1);
            int event = 0;

            while (XmlPullParser.END_TAG != (event = parser.next())) {
                if (XmlPullParser.TEXT == parser.getEventType()) {
                    item.setContentName(ctx, parser.getText());
                }
            }
        }
    }

    /**
     * Holds the parsed version and the items in document order; getItem follows ArrayList bounds
     * rules.
     */
    public static class PromotionInfo {
        private String mVersionCode = "";
        private ArrayList<PromotionItem> mItems = new ArrayList<PromotionItem>();

        public int getItemCount() {
            return mItems.size();
        }

        public PromotionItem getItem(int index) {
            return mItems.get(index);
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("=================PromotionInfo=================\n");
            s.append("Version: ").append(mVersionCode).append("\n");

            for (PromotionItem pItem : mItems) {
                s.append(pItem.toString());
            }
            return s.toString();
        }
    }

    public static class PromotionItem {
        private String mDrawableName = null;
        private String mSubjectName = null;
        private String mContentName = null;

        /**
         * -1 means the name was never set. A name that was set but does not exist in the package
         * gets 0, which getIdentifier returns for an unknown resource, so both -1 and 0 mean no
         * usable resource.
         */
        private int mDrawableResId = -1;
        private int mSubjectResId = -1;
        private int mContentResId = -1;

        /* package */void setDrawableName(final Context ctx, final String name) {
            // Null or empty text is ignored, leaving any earlier name and id in place.
            if (!TextUtils.isEmpty(name)) {
                mDrawableName = name;
                mDrawableResId = ctx.getResources().getIdentifier(name, "drawable",
                        ctx.getPackageName());
            }
        }

        /* package */void setSubjectName(final Context ctx, final String subjectName) {
            if (!TextUtils.isEmpty(subjectName)) {
                mSubjectName = subjectName;
                mSubjectResId = ctx.getResources().getIdentifier(subjectName, "string",
                        ctx.getPackageName());
            }
        }

        /* package */void setContentName(final Context ctx, final String contentName) {
            if (!TextUtils.isEmpty(contentName)) {
                mContentName = contentName;
                mContentResId = ctx.getResources().getIdentifier(contentName, "string",
                        ctx.getPackageName());
            }
        }

        public int getDrawableResId() {
            return mDrawableResId;
        }

        public int getSubjectResId() {
            return mSubjectResId;
        }

        public int getContentResId() {
            return mContentResId;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("=================PromotionItem=================\n");
            s.append("mDrawableName: ").append(mDrawableName)
                    .append(", mDrawableResId: ").append(mDrawableResId).append("\n");
            s.append("mSubjectName: ").append(mSubjectName)
                    .append(", mSubjectResId: ").append(mSubjectResId).append("\n");
            s.append("mContentName: ").append(mContentName)
                    .append(", mContentResId: ").append(mContentResId).append("\n");
            return s.toString();
        }
    }

}
