// Replacement for the FB2 parser the book import calls: a body section with its title, nested
// sections and text paragraphs.
package fb2;

import java.util.ArrayList;

public class Section {
	ArrayList<String> titleLines = new ArrayList<String>();
	ArrayList<Section> sections = new ArrayList<Section>();
	ArrayList<Element> elements = new ArrayList<Element>();

	Section(org.w3c.dom.Element node) {
		for (org.w3c.dom.Element title : Element.children(node, "title")) {
			for (org.w3c.dom.Element p : Element.children(title, "p")) {
				titleLines.add(Element.textOf(p).trim());
			}
		}
		for (org.w3c.dom.Element child : Element.children(node, null)) {
			if (child.getTagName().equals("section")) {
				sections.add(new Section(child));
			} else if (!child.getTagName().equals("title")) {
				addParagraphs(child);
			}
		}
	}

	// p, subtitle, verse lines and text authors, also inside poem, cite and epigraph
	void addParagraphs(org.w3c.dom.Element node) {
		String tag = node.getTagName();
		if (tag.equals("p") || tag.equals("subtitle") || tag.equals("v") || tag.equals("text-author")) {
			elements.add(new Element(node));
		} else if (tag.equals("poem") || tag.equals("stanza") || tag.equals("cite") || tag.equals("epigraph")) {
			for (org.w3c.dom.Element child : Element.children(node, null)) {
				addParagraphs(child);
			}
		}
	}

	/**
	 * The title's paragraphs joined by paragraphDivider; line breaks inside a paragraph become
	 * lineDivider.
	 */
	public String getTitleString(String paragraphDivider, String lineDivider) {
		String result = "";
		for (String line : titleLines) {
			if (line.equals("")) continue;
			if (!result.equals("")) result += paragraphDivider;
			result += line.replaceAll("\\s*\\n\\s*", lineDivider);
		}
		return result;
	}

	public ArrayList<Section> getSections() {
		return sections;
	}

	public ArrayList<Element> getElements() {
		return elements;
	}
}
