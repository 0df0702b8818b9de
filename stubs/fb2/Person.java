// Replacement for the FB2 parser the book import calls: an author (first, middle, last name,
// nickname). Missing parts read as "".
package fb2;

public class Person {
	String firstName;
	String middleName;
	String lastName;
	String nickname;

	Person(org.w3c.dom.Element node) {
		firstName = Element.textOf(Element.child(node, "first-name")).trim();
		middleName = Element.textOf(Element.child(node, "middle-name")).trim();
		lastName = Element.textOf(Element.child(node, "last-name")).trim();
		nickname = Element.textOf(Element.child(node, "nickname")).trim();
	}

	// first, middle and last name joined by spaces
	public String getFullName() {
		return (firstName + " " + middleName + " " + lastName).trim().replaceAll(" +", " ");
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getNickname() {
		return nickname;
	}
}
