/*
 * Writes a DOM Document to a file stream as UTF-8 XML through an XmlPull XmlSerializer,
 * tab-indenting each element by its nesting depth. writeDocument emits the declaration and hands
 * the root element to writeElement. writeElement writes the tag and its attributes, then recurses
 * into child elements; text, comment and other non-element children are not written.
 */
package com.htc.photoenhancer.gif.effect;

import android.util.Log;
import android.util.Xml;

import java.io.FileOutputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class SimpleDomToXmlSerializer {

	XmlSerializer serializer = Xml.newSerializer();

	public void writeDocument(Document doc, FileOutputStream outStream) {

		Log.i(toString(), "writeDocument() +");

		try {

			// get root node
			Node rootNode = doc.getFirstChild();
			// The document's first child must be an element; otherwise this cast throws a
			// ClassCastException, which is not caught.
			Element rootElement = (Element) rootNode;
			serializer.setOutput(outStream, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.text("\n"); // \n at the beginning of a line
			writeElement(rootElement);
			serializer.endDocument();
			serializer.flush();
		} catch (IllegalArgumentException e) {
			// Argument and state errors are only printed and the method returns normally; I/O
			// errors are rethrown as RuntimeException.
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		Log.i(toString(), "writeDocument() -");

	}

	private void writeElement(Element e) throws IllegalArgumentException,
			IllegalStateException, IOException {
		Log.i(toString(), "writeElement() +");
		String name = e.getTagName();
		// Depth is read before startTag, so the root gets no tab and its children get one. The
		// closing tag reuses this string so it lines up with the opening tag.
		String strIndent = getIndent(serializer.getDepth());
		serializer.text(strIndent);
		serializer.startTag(null, name);
		NamedNodeMap nnm = e.getAttributes();
		for (int i = 0; i < nnm.getLength(); i++) {
			Node n = nnm.item(i);
			String attName = n.getNodeName();
			String attValue = n.getNodeValue();
			serializer.attribute(null, attName, attValue);
		}
		serializer.text("\n"); // \n at the end of a line

		// get all the children of current element
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element thisElement = (Element) node;
				writeElement(thisElement);
			}
		}
		serializer.text(strIndent);
		serializer.endTag(null, name);
		serializer.text("\n"); // \n at the end of a line

	}

	private String getIndent(int pIndent) {
		StringBuffer strBuffer = new StringBuffer();
		// The tab count comes from the serializer's depth at the moment of the call.
		for (int i = 0; i < serializer.getDepth(); i++) {
			strBuffer.append("\t");
		}

		return strBuffer.toString();
	}
}
