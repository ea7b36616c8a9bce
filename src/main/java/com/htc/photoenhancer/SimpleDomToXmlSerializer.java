/*
 * Writes a DOM Document to a stream as tab-indented UTF-8 XML using an XmlPull serializer. Writing
 * starts at the document's first child, which must be an Element, and recurses through element
 * children with their attributes. Text, comments and other non-element nodes are not written. The
 * serializer is one field reused for each call, and setOutput points it at the new stream.
 */
package com.htc.photoenhancer;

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

    /**
     * The caller owns fstream, which is flushed but not closed here. A write error is rethrown,
     * so the caller does not take a failed write for a good one.
     */
    public void writeDocument(Document document, FileOutputStream fstream) {

        Log.i(this.toString(), "writeDocument() +");
        try {

            // A first child that is not an Element throws ClassCastException, which is not caught
            // here.
            Element domParent = (Element) document.getFirstChild();

            serializer.setOutput(fstream, "UTF-8");
            // Writes the UTF-8 declaration with standalone set to true, followed by a newline.
            serializer.startDocument("UTF-8", true);
            serializer.text("\n");
            writeElement(domParent);
            serializer.endDocument();
            // write xml data into the FileOutputStream
            serializer.flush();

        } catch (IllegalArgumentException e) {
            // Argument and state errors are only printed, and the method returns normally.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        Log.i(this.toString(), "writeDocument() -");
    }

    private void writeElement(Element ele) throws IllegalArgumentException, IllegalStateException, IOException {
        Log.i(this.toString(), "writeElement() +");
        String name = ele.getTagName();
        // Read before startTag, so the depth is that of the parent: the root gets no indent and
        // its children get one tab.
        String indent = getIndent(serializer.getDepth());
        serializer.text(indent);
        serializer.startTag(null, name);

        NamedNodeMap nnm = ele.getAttributes();
        for (int i = 0; i < nnm.getLength(); i++) {
            Node tempNode = nnm.item(i);
            String attrName = tempNode.getNodeName();
            String attrValue = tempNode.getNodeValue();

            serializer.attribute(null, attrName, attrValue);
        }
        // The start tag always ends its line, so even an element with no children has its open and
        // close tags on separate lines.
        serializer.text("\n");

        NodeList nl = ele.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node tempNode = nl.item(i);
            // only element children are written
            if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
                Element tempEle = (Element) nl.item(i);
                writeElement(tempEle);
            }
        }

        // The same indent as the start tag, so open and close tags line up.
        serializer.text(indent);
        serializer.endTag(null, name);
        serializer.text("\n");
    }

    /**
     * Returns one tab per level of the serializer's current depth, so a depth of 2 gives two tabs.
     */
    private String getIndent(int depth) {
        StringBuffer sp = new StringBuffer();
        for (int i = 0; i < serializer.getDepth(); i++) {
            sp.append("\t");
        }
        return sp.toString();
    }
}
