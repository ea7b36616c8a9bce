/*
 * Builds, for one photo orientation, a list of FourSeasonTemplate in the XML's document order by
 * walking the resource's pull events. Each kept template element starts a new template, and each
 * component element after it fills the slot its name attribute picks, through readComponent.
 * Components of a template skipped for its orientation are ignored. Any exception stops the walk:
 * it is logged, the templates gathered so far are returned, and the parser is closed in every
 * case.
 */
package com.htc.photoenhancer.effect3d;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.util.Log;

import com.htc.photoenhancer.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads the four seasons typography templates (res/xml/photo_enhancer_fourseason_templates.xml):
 * one &lt;template&gt; per TypographyTemplate value, in that order, each holding a &lt;component&gt;
 * per text or decoration slot it places. A template with an orientation attribute serves only
 * that orientation of the photo.
 */
public class Effect3DFourSeasonTemplateXmlParser {
    private static final String TAG = "Effect3DFourSeasonTemplateXmlParser";

    /** Where a slot sits on the effect's surface, in the renderer's units. */
    public static class Mesh {
        /**
         * Each field is 0 when its attribute is absent; they come from x, y, z, meshWidth and
         * meshHeight.
         */
        public float x, y, z, width, height;
    }

    /** The pixel size of the text bitmap drawn for a slot. */
    public static class Assest {
        public int width, height;
    }

    public static class Shadow {
        /**
         * Read from shadowRadius, shadowX and shadowY, each 0 when absent.
         */
        public float radius, xdis, ydis;
    }

    public static class Font {
        /**
         * These defaults last only while no component fills the slot; readComponent always
         * overwrites style and alignment.
         */
        public Typeface style = Typeface.DEFAULT;
        public int size;
        public Align alignment = Align.CENTER;
        public boolean uppercase;
    }

    public static class TemplateComponent {
        public Mesh mesh = new Mesh();
        public Assest assest = new Assest();
        public Shadow shadow = new Shadow();
        public Font font = new Font();
    }

    /** Every slot is there; one a template does not name stays empty (zero sized). */
    public static class FourSeasonTemplate {
        public TemplateComponent year = new TemplateComponent();
        public TemplateComponent month = new TemplateComponent();
        public TemplateComponent week = new TemplateComponent();
        public TemplateComponent day = new TemplateComponent();
        public TemplateComponent district = new TemplateComponent();
        public TemplateComponent city = new TemplateComponent();
        public TemplateComponent effectLocation = new TemplateComponent();
        public TemplateComponent effectDots = new TemplateComponent();
        public TemplateComponent effectArraw = new TemplateComponent();
        /**
         * Reached by the names colorCube0 to colorCube3.
         */
        public TemplateComponent[] colorCube = new TemplateComponent[] {
                new TemplateComponent(), new TemplateComponent(), new TemplateComponent(), new TemplateComponent() };

        /**
         * Any name not in the cases is taken as "colorCube" plus an index: "colorCube2" gives
         * colorCube[2]. A shorter name, a non-numeric suffix or an index outside 0 to 3 throws,
         * which ends the whole parse in the caller's catch.
         */
        TemplateComponent get(String name) {
            switch (name) {
                case "year": return year;
                case "month": return month;
                case "week": return week;
                case "day": return day;
                case "district": return district;
                case "city": return city;
                case "effectLocation": return effectLocation;
                case "effectDots": return effectDots;
                case "effectArraw": return effectArraw;
                default: return colorCube[Integer.parseInt(name.substring("colorCube".length()))];
            }
        }
    }

    /** The templates for a photo of this orientation (Configuration.ORIENTATION_*). */
    public static ArrayList<FourSeasonTemplate> getTypographgyTemplates(Context context, int orientation) {
        ArrayList<FourSeasonTemplate> templates = new ArrayList<FourSeasonTemplate>();
        // Every orientation other than portrait, including undefined, picks "landscape".
        String wanted = orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
        XmlResourceParser parser = context.getResources().getXml(R.xml.photo_enhancer_fourseason_templates);
        try {
            FourSeasonTemplate template = null;
            // The first event is START_DOCUMENT; only START_TAG events of the two element names do
            // anything.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "template".equals(parser.getName())) {
                    String only = parser.getAttributeValue(null, "orientation");
                    // With wanted "portrait", a template marked orientation="landscape" sets
                    // template to null, so its components are skipped until the next template
                    // element.
                    template = (only == null || only.equals(wanted)) ? new FourSeasonTemplate() : null;
                    if (template != null) {
                        templates.add(template);
                    }
                } else if (event == XmlPullParser.START_TAG && "component".equals(parser.getName()) && template != null) {
                    // Components write into the slot objects in place, so a repeated name
                    // overwrites the earlier values.
                    readComponent(parser, template.get(parser.getAttributeValue(null, "name")));
                }
            }
        } catch (Exception e) {
            // The list may end with a partly filled template when the failure came from one of its
            // components.
            Log.e(TAG, "getTypographgyTemplates fail", e);
        } finally {
            parser.close();
        }
        return templates;
    }

    /** A number attribute as float; aapt stores "4" as an integer and "0.5" as a float. */
    private static float floatAttr(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // A present but non-numeric value throws NumberFormatException and ends the parse.
        return value == null ? 0 : Float.parseFloat(value);
    }

    private static void readComponent(XmlResourceParser parser, TemplateComponent c) {
        c.mesh.x = floatAttr(parser, "x");
        c.mesh.y = floatAttr(parser, "y");
        c.mesh.z = floatAttr(parser, "z");
        c.mesh.width = floatAttr(parser, "meshWidth");
        c.mesh.height = floatAttr(parser, "meshHeight");
        // The integer attributes default to 0 when absent.
        c.assest.width = parser.getAttributeIntValue(null, "width", 0);
        c.assest.height = parser.getAttributeIntValue(null, "height", 0);
        c.shadow.radius = floatAttr(parser, "shadowRadius");
        c.shadow.xdis = floatAttr(parser, "shadowX");
        c.shadow.ydis = floatAttr(parser, "shadowY");
        String family = parser.getAttributeValue(null, "font");
        boolean bold = parser.getAttributeBooleanValue(null, "bold", false);
        // A null family gives the default family in the chosen style; bold absent means NORMAL.
        c.font.style = Typeface.create(family, bold ? Typeface.BOLD : Typeface.NORMAL);
        c.font.size = parser.getAttributeIntValue(null, "size", 0);
        String align = parser.getAttributeValue(null, "align");
        // The name is matched in upper case, so "left" gives Align.LEFT; an unknown name throws
        // IllegalArgumentException and ends the parse.
        c.font.alignment = align == null ? Align.CENTER : Align.valueOf(align.toUpperCase(Locale.ROOT));
        c.font.uppercase = parser.getAttributeBooleanValue(null, "uppercase", false);
    }
}
