// Replacement for the FB2 parser the book import calls: reads an FB2 (FictionBook XML) file with
// the platform DOM parser and keeps the title, the authors and the body sections.
package fb2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FictionBook {
	Description description;
	Body body;
	String title;

	public FictionBook(InputStream stream) throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		Document document = factory.newDocumentBuilder().parse(stream);
		org.w3c.dom.Element root = document.getDocumentElement();

		org.w3c.dom.Element descriptionNode = Element.child(root, "description");
		org.w3c.dom.Element titleInfo = Element.child(descriptionNode, "title-info");
		description = new Description(new Info(titleInfo), new Info(Element.child(descriptionNode, "document-info")));
		title = Element.textOf(Element.child(titleInfo, "book-title")).trim();

		// the first body holds the text, later ones hold notes
		body = new Body(Element.child(root, "body"));
	}

	public Description getDescription() {
		return description;
	}

	public Body getBody() {
		return body;
	}

	public String getTitle() {
		return title;
	}

	public static class Description {
		Info titleInfo;
		Info documentInfo;

		Description(Info titleInfo, Info documentInfo) {
			this.titleInfo = titleInfo;
			this.documentInfo = documentInfo;
		}

		public Info getTitleInfo() {
			return titleInfo;
		}

		public Info getDocumentInfo() {
			return documentInfo;
		}
	}

	// title-info or document-info: their authors
	public static class Info {
		ArrayList<Person> authors = new ArrayList<Person>();

		Info(org.w3c.dom.Element node) {
			for (org.w3c.dom.Element author : Element.children(node, "author")) {
				authors.add(new Person(author));
			}
		}

		public ArrayList<Person> getAuthors() {
			return authors;
		}
	}

	public static class Body {
		ArrayList<Section> sections = new ArrayList<Section>();

		Body(org.w3c.dom.Element node) {
			for (org.w3c.dom.Element section : Element.children(node, "section")) {
				sections.add(new Section(section));
			}
		}

		public ArrayList<Section> getSections() {
			return sections;
		}
	}
}
