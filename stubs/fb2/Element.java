// Replacement for the FB2 parser the book import calls: a text element (paragraph) and the small
// DOM helpers the other classes use.
package fb2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

public class Element {
	String text;

	Element(org.w3c.dom.Element node) {
		text = textOf(node);
	}

	// the paragraph's text with inline markup (emphasis, strong, links) dropped
	public String getText() {
		return text;
	}

	static String textOf(org.w3c.dom.Element node) {
		return node == null ? "" : node.getTextContent();
	}

	// child elements with the given tag, or all child elements for null
	static ArrayList<org.w3c.dom.Element> children(org.w3c.dom.Element node, String tag) {
		ArrayList<org.w3c.dom.Element> result = new ArrayList<org.w3c.dom.Element>();
		if (node == null) return result;
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && (tag == null || ((org.w3c.dom.Element) child).getTagName().equals(tag))) {
				result.add((org.w3c.dom.Element) child);
			}
		}
		return result;
	}

	static org.w3c.dom.Element child(org.w3c.dom.Element node, String tag) {
		ArrayList<org.w3c.dom.Element> found = children(node, tag);
		return found.isEmpty() ? null : found.get(0);
	}
}
