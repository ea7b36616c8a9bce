/*
 * Base for the preset XML readers: it builds a pull parser over the stream and hands it to the
 * subclass's parse(XmlPullParser). A null encoding lets the parser detect it, and any setup
 * exception becomes 1.
 */
package com.htc.photoenhancer.utility.preset;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class PresetItemXMLParser {

	public PresetItemXMLParser() {}

	public int parse( InputStream input ) {
		int error = 0;
		try {
			XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlParser.setInput( input, null );
			error = parse( xmlParser );
		} catch ( Exception e ) {
			e.printStackTrace();
			error = 1;
		}
		return error;
	}

	protected abstract int parse( XmlPullParser parser );
}
