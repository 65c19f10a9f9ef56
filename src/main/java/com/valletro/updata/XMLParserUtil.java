/*
 * Reads a version XML stream into a VersionInfo. It walks the start tags and takes the text of the
 * four known element names, wherever they sit in the document.
 */
package com.valletro.updata;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class XMLParserUtil {

	/**
	 * 解析版本描述文件,元素名与VersionInfo的字段同名
	 */
	public static VersionInfo getUpdateInfo(InputStream is) throws Exception {
		VersionInfo info = new VersionInfo();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		// Every event except a start tag is skipped until the document ends. Unknown elements,
		// such as a note, are passed over and their text is ignored.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("versionCode".equals(name)) {
				// nextText throws XmlPullParserException when the element holds child elements
				// rather than text. A repeated element keeps its last value.
				info.versionCode = parser.nextText();
			} else if ("upDateLog".equals(name)) {
				info.upDateLog = parser.nextText();
			} else if ("downloadURL".equals(name)) {
				info.downloadURL = parser.nextText();
			} else if ("apkName".equals(name)) {
				info.apkName = parser.nextText();
			}
		}
		return info;
	}
}
