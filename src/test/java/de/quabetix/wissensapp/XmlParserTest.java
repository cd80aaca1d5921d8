/*
 * Feeds XmlParser hand-written XML strings and checks what it builds: the login status, bricks
 * with their attributes and fallbacks, processes, and the tree of knowledge domains with its links
 * to bricks, processes and services. No server is needed, so the class runs under Robolectric
 * directly rather than through the WDB test base.
 */
package de.quabetix.wissensapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.data.KnowledgeDomain;
import de.quabetix.wissensapp.data.Process;
import de.quabetix.wissensapp.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

	/**
	 * Encodes as UTF-8 so that umlauts such as the one in Prüfen reach the parser as written.
	 */
	private static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loginStatus() {
		// The ok attribute is read without regard to case, so TRUE counts as true.
		assertTrue(XmlParser.getLoginStatusFromXml(xml("<LOGINSTATUS ok=\"TRUE\"/>")).ok);
		assertFalse(XmlParser.getLoginStatusFromXml(xml("<LOGINSTATUS ok=\"false\"/>")).ok);
		assertFalse(XmlParser.getLoginStatusFromXml(xml("<LOGINSTATUS/>")).ok);
		// A missing attribute, or text that is not XML, gives a status with ok false instead of an
		// exception.
		assertFalse(XmlParser.getLoginStatusFromXml(xml("kein xml")).ok);
	}

	@Test
	public void bricksWithTheirAttributes() {
		List<Brick> bricks = XmlParser.getBricksFromXml(xml("<ROOT><BAUSTEINE>"
				+ "<BAUSTEIN id=\"5\" titel=\"Film\" timestamp=\"20261101080000\" schlagworte=\"a;b\" vorschaubildUrl=\"p\" mediumUrl=\"m\""
				+ " mediumTyp=\"video\" autor=\"A\" herausgeber=\"H\" spieldauer=\"90\" mediumSizeBytes=\"3000000000\"/>"
				+ "<BAUSTEIN id=\"6\" titel=\"?\" schlagworte=\"\" mediumTyp=\"exe\" spieldauer=\"lang\"/>"
				+ "</BAUSTEINE></ROOT>"));
		assertEquals(2, bricks.size());
		Brick film = bricks.get(0);
		assertEquals(5, film.id);
		assertEquals("Film", film.title);
		// The keyword attribute is split at semicolons.
		assertArrayEquals(new String[] { "a", "b" }, film.keywords);
		assertEquals(Brick.MediaType.VIDEO, film.mediaType);
		assertEquals("A", film.author);
		assertEquals("H", film.publisher);
		assertEquals("p", film.urls.preview);
		assertEquals(90, film.runtime);
		// a size beyond the int range
		assertEquals(3000000000L, film.mediaSize);

		Brick other = bricks.get(1);
		// An unrecognised media type, a runtime that is not a number and a missing size fall back
		// to UNKNOWN, 0 and 0.
		assertEquals(Brick.MediaType.UNKNOWN, other.mediaType);
		assertEquals(0, other.runtime);
		assertEquals(0, other.mediaSize);
		// Without a BAUSTEINE element the result is null, not an empty list.
		assertNull(XmlParser.getBricksFromXml(xml("<ROOT/>")));
	}

	@Test
	public void processes() {
		// A self-closing PROZESS and one with an end tag both become a process.
		List<Process> processes = XmlParser.getProcessesFromXml(xml("<ROOT><PROZESSE><PROZESS id=\"1\"/><PROZESS id=\"2\" titel=\"Prüfen\"></PROZESS></PROZESSE></ROOT>"));
		assertEquals(2, processes.size());
		assertEquals(2, processes.get(1).id);
		assertEquals("Prüfen", processes.get(1).title);
		assertNull(XmlParser.getProcessesFromXml(xml("<ROOT/>")));
	}

	@Test
	public void nestedKnowledgeDomainsWithTheirLinks() {
		List<KnowledgeDomain> domains = XmlParser.getKnowledgeDomainsFromXml(xml("<ROOT><WISSENSGEBIETE>"
				+ "<WISSENSGEBIET id=\"1\" titel=\"Oben\" idBeschreibungsBaustein=\"9\" numBausteine=\"2\">"
				+ "<BAUSTEINVERWEISE><BAUSTEINVERWEIS idBaustein=\"7\" prioZuordnung=\"2\"/></BAUSTEINVERWEISE>"
				+ "<WISSENSGEBIET id=\"2\" titel=\"Mitte\"><WISSENSGEBIET id=\"3\" titel=\"Unten\"/>"
				+ "<LEISTUNGVERWEISE><LEISTUNGVERWEIS idLeistung=\"4\"/></LEISTUNGVERWEISE></WISSENSGEBIET>"
				+ "<PROZESSVERWEISE><PROZESSVERWEIS idProzess=\"8\"/></PROZESSVERWEISE>"
				+ "</WISSENSGEBIET><WISSENSGEBIET id=\"10\" titel=\"Daneben\"/>"
				+ "</WISSENSGEBIETE></ROOT>"));
		// Only the two outermost domains are in the list; nested ones hang under their parent's
		// domains.
		assertEquals(2, domains.size());
		KnowledgeDomain top = domains.get(0);
		assertEquals(9, top.brickIdForDescription);
		assertEquals(2, top.numOfBricks);
		// A brick link's reference comes from idBaustein and its priority from prioZuordnung.
		assertEquals(7, top.brickLinks.get(0).reference);
		assertEquals(2, top.brickLinks.get(0).priority);
		// The process links follow the nested domain in the XML yet still belong to the outer one,
		// so the parser must return to the parent once a child ends.
		assertEquals(8, top.processLinks.get(0).reference);
		KnowledgeDomain middle = top.domains.get(0);
		assertEquals("Mitte", middle.title);
		// The service link likewise comes after the child Unten and still belongs to Mitte.
		assertEquals(4, middle.serviceLinks.get(0).reference);
		assertEquals("Unten", middle.domains.get(0).title);
		assertEquals("Daneben", domains.get(1).title);
	}

	@Test
	public void lineBreaksDoNotChangeTheTree() {
		// the first child follows its parent's start tag, its siblings stand on lines of their own
		List<KnowledgeDomain> domains = XmlParser.getKnowledgeDomainsFromXml(xml("<ROOT><WISSENSGEBIETE>\n"
				+ "<WISSENSGEBIET id=\"1\" titel=\"Oben\"><WISSENSGEBIET id=\"2\" titel=\"Erstes\">\n</WISSENSGEBIET>\n"
				+ "<WISSENSGEBIET id=\"3\" titel=\"Zweites\"/>\n</WISSENSGEBIET>\n"
				+ "<WISSENSGEBIET id=\"4\" titel=\"Daneben\"/>\n</WISSENSGEBIETE></ROOT>"));
		// The whitespace between tags must neither add domains, nor move Zweites out from under
		// Oben, nor move Daneben into it.
		assertEquals(2, domains.size());
		assertEquals(2, domains.get(0).domains.size());
		assertEquals("Daneben", domains.get(1).title);
	}
}
