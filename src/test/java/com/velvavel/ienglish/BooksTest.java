/*
 * Robolectric tests of the book features, run with the Russian locale and native graphics so that
 * text layout gives real positions for taps. A local HttpServer serves book lists, book files and
 * dictionaries from the files map, and the settings point the app at it. Import files go into the
 * public Downloads folder, where the import dialog lists them. The helpers walk the screens as a
 * user would. openBooks taps a course row in MainActivity, openChapters and openChapter each go
 * one screen deeper, and every step takes its intent from the started queue. Results are checked
 * by querying the book databases through WordIndex.
 */
package com.velvavel.ienglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Books from MainActivity: book list, import, web books, chapters, reading and its dictionary, and the rules behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BooksTest {
	/**
	 * A fresh folder per test, deleted afterwards, holds the SQLite files built below.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	/** Files the test server serves, by path. */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private Application app;
	private SharedPreferences prefs;

	/**
	 * A minimal book in the plain layout, with one chapter and one text holding both foreign and
	 * native columns. It is served as a web download and, transformed, used as the .pba file.
	 */
	private static final String[] PLAIN_BOOK = {
		"CREATE TABLE chapters (_id INTEGER PRIMARY KEY, book_id INTEGER, foreign_title TEXT, native_title TEXT, total_texts_qnt INTEGER, read_texts_qnt INTEGER, curr_text_id INTEGER)",
		"CREATE TABLE texts (_id INTEGER PRIMARY KEY, chap_id INTEGER, ord INTEGER, foreign_text TEXT, native_text TEXT, read_flag INTEGER, open_flag INTEGER)",
		"INSERT INTO chapters VALUES (1, 0, 'Night', 'Ночь', 1, 0, NULL)",
		"INSERT INTO texts VALUES (1, 1, 1, 'The moon is up.', 'Луна взошла.¤', NULL, NULL)"};

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// An unknown path gets 404 with length -1, which HttpServer sends as no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			if (body != null) out.write(body);
			out.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The settings point the book list, book downloads and dictionaries at the test server.
		prefs.edit().putString("parallelBooksUrl", base).putString("bookDownloadsUrl", base + "/dl")
			.putString("dictionaryLangCode", "ru").commit();
		// Static loader state outlives a test in the same JVM. It is cleared so that a list loaded
		// in an earlier test is not shown.
		BookListLoader.books = null;
		BookListLoader.webBooksActivity = null;
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times at 25 ms, about 5 seconds. The main looper is idled each round, so
		// callbacks posted by background threads run. The final assert fails the test on timeout.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/** The last started intent of this screen; every other started intent is dropped. */
	private Intent started(Activity activity, Class<?> screen) {
		Intent found = null;
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) found = intent;
		}
		// Fails with the screen's name when it was never started. A repeated start returns the
		// last intent.
		assertNotNull(screen.getSimpleName() + " not started", found);
		return found;
	}

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private void clickRow(ListView list, int position) {
		// performItemClick needs a row view, and getView with a null convertView builds a fresh
		// one.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Launches MainActivity and taps the book list with this course id. */
	private BooksActivity openBooks(long courseId) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		ListView courses = (ListView) main.findViewById(R.id.lvCourses);
		for (int i = 0; i < courses.getAdapter().getCount(); i++) {
			// Clicks every row with that id. Course ids are unique, so one row matches.
			if (courses.getAdapter().getItemId(i) == courseId) clickRow(courses, i);
		}
		return open(BooksActivity.class, started(main, BooksActivity.class));
	}

	private ChaptersActivity openChapters(long courseId) throws InterruptedException {
		BooksActivity books = openBooks(courseId);
		clickRow((ListView) books.findViewById(R.id.lvBooksList), 0);
		ChaptersActivity chapters = open(ChaptersActivity.class, started(books, ChaptersActivity.class));
		// Chapters load in the background, so the list is empty until the wait ends.
		waitUntil(() -> chapters.chapters.size() > 0);
		return chapters;
	}

	private ReadActivity openChapter(long courseId, int position) throws InterruptedException {
		ChaptersActivity chapters = openChapters(courseId);
		clickRow((ListView) chapters.findViewById(R.id.lvChapters), position);
		return open(ReadActivity.class, started(chapters, ReadActivity.class));
	}

	/** Rows of a query, columns joined by "|", rows by "\n". */
	private String query(WordIndex db, String sql) {
		StringBuilder result = new StringBuilder();
		Cursor cursor = db.db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// E.g. a row of "A" and 1 gives "A|1". A NULL column becomes the text "null", and trim
			// drops the last newline.
			for (int i = 0; i < cursor.getColumnCount(); i++) result.append(i > 0 ? "|" : "").append(cursor.getString(i));
			result.append("\n");
		}
		cursor.close();
		return result.toString().trim();
	}

	private File sqliteFile(String name, String... sql) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// Creates the file if it is missing, then runs each statement in order.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String statement : sql) db.execSQL(statement);
		db.close();
		return file;
	}

	private File downloadsFile(String name, byte[] content) throws Exception {
		// The public Downloads folder, which the import dialog lists.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), content);
		return file;
	}

	/** Chooses a file in the import dialog of the books list. */
	private void chooseFile(BooksActivity books, String name) {
		shadowOf(books).clickMenuItem(R.id.miImportBook);
		// The list is taken from the dialog that the menu click just showed, and the row whose
		// item equals the file name is clicked.
		ListView fileList = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filesListView);
		for (int i = 0; i < fileList.getAdapter().getCount(); i++) {
			if (name.equals(fileList.getAdapter().getItem(i))) clickRow(fileList, i);
		}
	}

	/** Chooses a file in the import dialog of the books list and waits for the import. */
	private void importFile(BooksActivity books, String name) throws InterruptedException {
		chooseFile(books, name);
		// The books screen finishes once an import succeeds, so the wait ends there.
		waitUntil(books::isFinishing);
	}

	private long bookId(Activity activity, String title) {
		// The title is put into the SQL as it is, so it must not contain a quote. parseLong fails
		// unless exactly one row matches.
		return Long.parseLong(query(WordIndex.open(activity, "books.db"), "select _id from books where foreign_title = '" + title + "'"));
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	private static String navPoint(int order, String label, String src) {
		// E.g. order 1 gives id "n1" and playOrder "1", pointing at src, which may carry a
		// "#anchor".
		return "<navPoint id=\"n" + order + "\" playOrder=\"" + order + "\"><navLabel><text>" + label + "</text></navLabel><content src=\"" + src + "\"/></navPoint>";
	}

	/** An epub with a table of contents and two chapter files; c2.html holds one sentence. */
	private static byte[] epub(String title, String navPoints, String c1) throws Exception {
		// Builds a minimal EPUB 2 in memory. A container points at content.opf, which lists the
		// two chapter files in spine order and names toc.ncx, and that NCX holds the given
		// navPoints.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		entry(zip, "mimetype", "application/epub+zip");
		entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
			+ "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		entry(zip, "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
			+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>Jane Doe</dc:creator><dc:identifier id=\"id\">s1</dc:identifier></metadata>"
			+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
			+ "<item id=\"c1\" href=\"c1.html\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.html\" media-type=\"application/xhtml+xml\"/></manifest>"
			+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
		entry(zip, "toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + title + "</text></docTitle><navMap>" + navPoints + "</navMap></ncx>");
		entry(zip, "c1.html", c1);
		entry(zip, "c2.html", "<html>\n<body>\n<p>A ship sails.</p>\n</body>\n</html>\n");
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void booksListOpensChaptersImportsEpubResetsAndDeletes() throws Exception {
		BooksActivity books = openBooks(1001);
		ListView list = (ListView) books.findViewById(R.id.lvBooksList);
		// Course 1001 starts with one book, id 101.
		assertEquals(1, list.getAdapter().getCount());
		clickRow(list, 0);
		Intent chapters = started(books, ChaptersActivity.class);
		assertEquals(101L, chapters.getLongExtra("bookId", 0));
		assertEquals("books.db", chapters.getStringExtra("booksListDbName"));
		assertEquals("The Little Town", chapters.getStringExtra("bookTitle"));

		// a damaged epub is refused with the open error, and no book is added
		downloadsFile("bad.epub", "not a zip archive".getBytes("UTF-8"));
		chooseFile(books, "bad.epub");
		// The toast starts with the open-error text, and the count stays at 1.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(books.getString(R.string.i_book_open_error)));
		assertEquals("1", query(WordIndex.open(books, "books.db"), "select count(*) from books"));

		downloadsFile("sea.epub", epub("Sea Story", navPoint(1, "The Shore", "c1.html") + navPoint(2, "The Ship", "c2.html"),
			"<html>\n<body>\n<p>The sea is blue.</p>\n<p class=\"x\">Waves come.</p>\n</body>\n</html>\n"));
		importFile(books, "sea.epub");
		long id = bookId(books, "Sea Story");
		WordIndex book = WordIndex.openBook(books, "books.db", id);
		// Each <p> becomes one text row, with pos counting from 1 inside its chapter. c1.html
		// gives two rows under The Shore and c2.html gives one under The Ship.
		assertEquals("The Shore|1|The sea is blue.\nThe Shore|2|Waves come.\nThe Ship|1|A ship sails.",
			query(book, "select c.foreign_title, t.pos, t.text from chapters c, texts_foreign t where t.chap_id = c._id order by t._id"));

		// the context menu resets and deletes a book
		books = openBooks(1001);
		list = (ListView) books.findViewById(R.id.lvBooksList);
		assertEquals(2, list.getAdapter().getCount());
		// Sets a reading position so the reset below has something to clear.
		book.db.execSQL("update chapters set curr_text_id = 2");
		book.db.execSQL("update texts_foreign set sentence_index = 1");
		books.onContextItemSelected(contextItem(R.id.miResetBook, 0));
		// After the reset no chapter has a non-empty curr_text_id, so the query returns nothing.
		assertEquals("", query(book, "select curr_text_id from chapters where curr_text_id <> ''"));
		// the reset book opens on its first sentence
		assertEquals(0, openChapter(1001, 0).sentenceIndex);
		books.onContextItemSelected(contextItem(R.id.miDeleteBook, 0));
		assertEquals(1, list.getAdapter().getCount());
		// The book file sits next to main.db as book<id>.db, and deleting the book removes that
		// file.
		assertTrue(!new File(PhraseDatabase.mainDatabasePath(books).replace("main.db", "book" + id + ".db")).exists());

		// two anchors on one line start two sections there, and an empty attribute is no anchor
		downloadsFile("bay.epub", epub("Bay", navPoint(1, "A", "c1.html#a") + navPoint(2, "B", "c1.html#b") + navPoint(3, "C", "c2.html"),
			"<html>\n<body>\n<p id=\"a\">One.</p><p id=\"b\">Two.</p>\n<p class=\"\">Three.</p>\n</body>\n</html>\n"));
		importFile(books, "bay.epub");
		// Anchor #b starts section B in the middle of the first line. "Three." has an empty class
		// attribute, so it stays in B.
		assertEquals("A|1|One.\nB|1|Two.\nB|2|Three.\nC|1|A ship sails.", query(WordIndex.openBook(books, "books.db", bookId(books, "Bay")),
			"select c.foreign_title, t.pos, t.text from chapters c, texts_foreign t where t.chap_id = c._id order by t._id"));
	}

	private static RoboMenuItem contextItem(int id, int position) {
		// onContextItemSelected reads the row position from AdapterContextMenuInfo, so the item
		// supplies one for the given position.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	@Test
	public void fb2ImportKeepsNestedSectionsAndDocumentAuthor() throws Exception {
		BooksActivity books = openBooks(1001);
		// Nested section titles are joined with ": ". The author comes from document-info, and
		// inline emphasis is kept in the sentence. empty-line adds no row, and a poem line becomes
		// its own row. A section without a title is named "<No title>".
		downloadsFile("forest.fb2", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description>"
			+ "<title-info><book-title>Forest</book-title></title-info><document-info><author><nickname>owl</nickname></author></document-info></description>"
			+ "<body><section><title><p>Part 1</p><p>Trees</p></title><section><title><p>Oak</p></title><p>Oaks are <emphasis>old</emphasis>.</p><empty-line/>"
			+ "<poem><stanza><v>Grow slowly.</v></stanza></poem></section></section><section><p>No title.</p></section></body></FictionBook>").getBytes("UTF-8"));
		importFile(books, "forest.fb2");
		long id = bookId(books, "Forest");
		assertEquals("owl", query(WordIndex.open(books, "books.db"), "select author from books where _id = " + id));
		assertEquals("Part 1: Trees: Oak|Oaks are old.\nPart 1: Trees: Oak|Grow slowly.\n<No title>|No title.",
			query(WordIndex.openBook(books, "books.db", id), "select c.foreign_title, t.text from chapters c, texts_foreign t where t.chap_id = c._id order by t._id"));
	}

	@Test
	public void txtImportMakesOneChapterOfItsLines() throws Exception {
		BooksActivity books = openBooks(1001);
		// Blank and whitespace-only lines are dropped. The book title is the file name without its
		// extension, "notes".
		downloadsFile("notes.txt", "First line.\n\n  \nSecond line.\n".getBytes("UTF-8"));
		importFile(books, "notes.txt");
		assertEquals("<Plain text>|1|First line.\n<Plain text>|2|Second line.",
			query(WordIndex.openBook(books, "books.db", bookId(books, "notes")), "select c.foreign_title, t.pos, t.text from chapters c, texts_foreign t where t.chap_id = c._id"));
	}

	/** A list of n books with ids 30.. on the default downloads server. */
	private void serveBookList(int n) throws Exception {
		StringBuilder list = new StringBuilder();
		// Each line holds id, author, title, native title and link, tab-separated. With n = 15 the
		// ids run 30..44.
		for (int i = 0; i < n; i++) list.append(30 + i).append("\tAuthor ").append(i).append("\tBook ").append(i).append("\tКнига ").append(i).append("\thttp://downloads.example/books/").append(30 + i).append("\n");
		files.put("/books.txt", list.toString().getBytes("UTF-8"));
	}

	private WebBooksActivity openWebBooks() {
		BooksActivity books = openBooks(1001);
		shadowOf(books).clickMenuItem(R.id.miWebBooks);
		return open(WebBooksActivity.class, started(books, WebBooksActivity.class));
	}

	@Test
	public void webBookDownloadsWithProgressIntoTheList() throws Exception {
		serveBookList(15);
		// bookDownloadsUrl is base + "/dl", so book 31 downloads from /dl/31.
		files.put("/dl/31", Files.readAllBytes(sqliteFile("b31.db", PLAIN_BOOK).toPath()));
		WebBooksActivity web = openWebBooks();
		ListView list = (ListView) web.findViewById(R.id.lvBooks);
		waitUntil(() -> list.getAdapter().getCount() == 15);
		assertEquals("15", prefs.getString("webBooksQnt", ""));
		// maxBookId is the highest id in the list, 30 + 14 = 44.
		assertEquals(44, BookListLoader.maxBookId);

		// Row 1 is book 31.
		list.getAdapter().getView(1, null, list).findViewById(R.id.bookLoadButton).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(web.getString(R.string.i_load_finished), ShadowToast.getTextOfLatestToast());
		assertEquals(100, web.progressDialog.getProgress());
		assertEquals("Author 1|Book 1|Книга 1", query(WordIndex.open(web, "books.db"), "select author, foreign_title, native_title from books where _id = 31"));
		assertEquals("The moon is up.", query(WordIndex.openBook(web, "books.db", 31), "select foreign_text from texts"));
		View row = list.getAdapter().getView(1, null, list);
		// A downloaded book shows its status text in the row.
		assertEquals(View.VISIBLE, row.findViewById(R.id.statusTextView).getVisibility());
	}

	@Test
	public void shortBookListFallsBackToBuiltInList() throws Exception {
		serveBookList(3);
		WebBooksActivity web = openWebBooks();
		// Waits until the loader has stored the count of the short list.
		waitUntil(() -> "3".equals(prefs.getString("webBooksQnt", "")));
		web.refreshBooks();
		ListAdapter adapter = ((ListView) web.findViewById(R.id.lvBooks)).getAdapter();
		// With 3 books served, the adapter shows 18 rows starting at id 24.
		assertEquals(18, adapter.getCount());
		assertEquals(24L, adapter.getItemId(0));
	}

	private File pbaFile(File dir) throws Exception {
		File plain = sqliteFile("night.db", PLAIN_BOOK[0], PLAIN_BOOK[1], PLAIN_BOOK[2], PLAIN_BOOK[3],
			"CREATE TABLE info (foreign_title TEXT, native_title TEXT, author TEXT)", "INSERT INTO info VALUES ('Night', 'Ночь', 'Ann Lee')");
		byte[] bytes = Files.readAllBytes(plain.toPath());
		// Each byte is XORed with 99 to give the .pba form. The loader reverses this, as the next
		// test reads the plain text back.
		for (int i = 0; i < bytes.length; i++) bytes[i] ^= 99;
		File pba = new File(dir, "night.pba");
		Files.write(pba.toPath(), bytes);
		return pba;
	}

	private BookFileLoadActivity openFromOutside(File file) throws InterruptedException {
		BookFileLoadActivity loader = open(BookFileLoadActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		// Grants the permission directly, using the screen's own permission list, since no dialog
		// is shown.
		loader.onRequestPermissionsResult(200, loader.requiredPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		waitUntil(loader::isFinishing);
		return loader;
	}

	@Test
	public void pbaFileFromOutsideLandsInBooksDb() throws Exception {
		BookFileLoadActivity loader = openFromOutside(pbaFile(tmp.getRoot()));
		long id = bookId(loader, "Night");
		// The new book takes id 102, after the existing 101. Its author and native title come from
		// the info table.
		assertEquals(102L, id);
		assertEquals("Ann Lee|Ночь", query(WordIndex.open(loader, "books.db"), "select author, native_title from books where _id = 102"));
		assertEquals("The moon is up.|Луна взошла.¤", query(WordIndex.openBook(loader, "books.db", id), "select foreign_text, native_text from texts"));
		// After loading, the screen starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bookFileInsideAppDataIsRefused() throws Exception {
		// The same file placed inside the app's data folder is refused, and books.db still holds
		// only book 101.
		BookFileLoadActivity loader = openFromOutside(pbaFile(new File(app.getApplicationInfo().dataDir)));
		assertEquals(app.getString(R.string.i_book_open_error), ShadowToast.getTextOfLatestToast());
		assertEquals("101", query(WordIndex.open(loader, "books.db"), "select _id from books"));
	}

	@Test
	public void chaptersListProgressResetAndOpen() throws Exception {
		ChaptersActivity chapters = openChapters(1001);
		assertEquals(2, chapters.chapters.size());
		assertEquals("Chapter 1. Tom", chapters.chapters.get(0).foreignTitle);
		WordIndex book = WordIndex.openBook(chapters, "books.db", 101);
		// Marks one of the chapter's texts as read.
		book.db.execSQL("update texts set read_flag = 1 where _id = 1");
		chapters.refreshChapterList();
		waitUntil(() -> chapters.chapters.get(0).progress == 1.0f);
		View row = chapters.adapter.getView(0, null, null);
		assertEquals(chapters.getString(R.string.books_progress, 50), ((TextView) row.findViewById(R.id.tvChapterProgress)).getText().toString());

		// The context item carries row position 0 and id 1.
		chapters.onContextItemSelected(new RoboMenuItem(R.id.mi_reset_read_marks) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 1);
			}
		});
		// Clearing the read marks brings progress back to 0.
		waitUntil(() -> chapters.chapters.get(0).progress == 0.0f);

		clickRow((ListView) chapters.findViewById(R.id.lvChapters), 1);
		Intent read = started(chapters, ReadActivity.class);
		assertEquals(2L, read.getLongExtra("chapId", 0));
		assertEquals(101L, read.getLongExtra("bookId", 0));
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void readingPagesSentencesCopyAndKeptPosition() throws Exception {
		ReadActivity read = openChapter(1001, 0);
		// The title reads "page/pages - chapter title".
		assertEquals("1/2 - Chapter 1. Tom", read.getTitle().toString());
		assertTrue(text(read, R.id.foreignText).startsWith("Tom lives in a small town. He has a red house."));
		assertTrue(text(read, R.id.nativeText).startsWith("Том живёт в маленьком городе. У него красный дом."));
		int sentence = read.sentenceIndex;
		read.findViewById(R.id.forwardButton).performClick();
		assertEquals(sentence + 1, read.sentenceIndex);
		read.findViewById(R.id.rewButton).performClick();
		assertEquals(sentence, read.sentenceIndex);
		// the play button speaks the first sentence once speech is ready
		TextToSpeech english = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine never finishes init by itself, so the listener is called by hand.
		shadowOf(english).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		read.findViewById(R.id.playButton).performClick();
		// The spoken sentence is lower-cased before it reaches the engine.
		assertEquals("tom lives in a small town.", shadowOf(english).getLastSpokenText());
		read.findViewById(R.id.nextButton).performClick();
		assertEquals("2/2 - Chapter 1. Tom", read.getTitle().toString());
		assertTrue(text(read, R.id.foreignText).startsWith("Every morning Tom buys bread."));
		read.findViewById(R.id.switchNativeTextButton).performClick();
		assertEquals(View.GONE, read.findViewById(R.id.nativeCardView).getVisibility());
		shadowOf(read).clickMenuItem(R.id.miCopy);
		ClipboardManager clipboard = (ClipboardManager) read.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Every morning Tom buys bread."));
		read.findViewById(R.id.prevButton).performClick();
		assertEquals("1/2 - Chapter 1. Tom", read.getTitle().toString());
		read.findViewById(R.id.nextButton).performClick();
		// Finishing saves the position, which here is page 2.
		read.finish();

		// opened again, the chapter goes on at the second page
		ReadActivity again = openChapter(1001, 0);
		assertEquals("2/2 - Chapter 1. Tom", again.getTitle().toString());

		// a foreign-text book (dialogs) shows its paragraphs and changes the translation
		ReadActivity dialog = openChapter(1003, 0);
		assertEquals("In the shop", dialog.getTitle().toString());
		android.support.v7.widget.RecyclerView foreign = (android.support.v7.widget.RecyclerView) dialog.findViewById(R.id.foreignRecycleView);
		// The dialog book shows three paragraphs.
		assertEquals(3, foreign.getAdapter().getItemCount());
		dialog.findViewById(R.id.forwardButton).performClick();
		assertEquals(1, dialog.sentenceIndex);
		dialog.findViewById(R.id.nextButton).performClick();
		assertEquals(2L, dialog.textId);
		dialog.findViewById(R.id.prevButton).performClick();
		assertEquals(1L, dialog.textId);
		dialog.findViewById(R.id.changeTranslationButton).performClick();
		// Changing the translation switches to the texts_native_alt table.
		assertEquals("texts_native_alt", dialog.translationMode);
		assertEquals("Хорошее утро!", dialog.nativeSentences.getSentence(0).trim());
		dialog.findViewById(R.id.nextButton).performClick();
		dialog.finish();
		// The position saved on finish reopens at text 2.
		assertEquals(2L, openChapter(1003, 0).textId);
	}

	/** Presses on the middle of a word of the foreign text, as the view shows it: a tap, or a long press. */
	private void press(ReadActivity read, String word, boolean longPress) {
		TextView view = (TextView) read.findViewById(R.id.foreignText);
		Layout layout = view.getLayout();
		// Uses the first occurrence, so the word must appear in the shown text.
		int start = view.getText().toString().indexOf(word);
		int line = layout.getLineForOffset(start);
		// The horizontal middle of the word plus the left padding, and the vertical middle of its
		// line plus the top padding.
		float x = view.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + word.length())) / 2;
		float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling for a second passes the long-press timeout, so the long press fires before
		// ACTION_UP.
		if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void tappedWordAndLongPressedSentenceShowTranslations() throws Exception {
		ReadActivity read = openChapter(1001, 0);
		press(read, "town", false);
		Intent dictionary = started(read, DictionaryActivity.class);
		assertEquals("town", dictionary.getStringExtra("word"));
		assertEquals("город", dictionary.getStringExtra("translation"));
		// A static counter that closing the dictionary screen raises by one.
		int closes = ReadActivity.dictionaryCloseCount;
		open(DictionaryActivity.class, dictionary).findViewById(R.id.translationDialogCloseButton).performClick();
		assertEquals(closes + 1, ReadActivity.dictionaryCloseCount);
		press(read, "Tom", false);
		assertEquals("Том (имя)", started(read, DictionaryActivity.class).getStringExtra("translation"));
		// a word in neither dictionary goes to the online dictionary
		files.put("/dict/red", "<div class=\"babQuickResult\">red</a><ul>&quot;красный&quot;</ul>\n<h2>red in English</h2>\n".getBytes("UTF-8"));
		prefs.edit().putString("dictionaryUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/dict/").commit();
		press(read, "red", false);
		// The online lookup finishes on its own thread. peek waits without taking the intent off
		// the queue.
		waitUntil(() -> shadowOf(read).peekNextStartedActivity() != null);
		assertEquals("красный", started(read, DictionaryActivity.class).getStringExtra("translation"));

		press(read, "small", true);
		SentenceActivity sentence = open(SentenceActivity.class, started(read, SentenceActivity.class));
		assertEquals("Tom lives in a small town.", text(sentence, R.id.tvSentence));
		assertEquals("Том живёт в маленьком городе.", text(sentence, R.id.tvSentenceTranslation));
	}

	@Test
	public void languageDictionaryIsDownloadedBeforeTheLookup() throws Exception {
		prefs.edit().putString("dictionaryLangCode", "de").commit();
		// With "de" set, the app looks for dictionary_de.db. The server provides it under
		// /dictionaries/, and its one entry maps "town" to "Stadt".
		files.put("/dictionaries/dictionary_de.db", Files.readAllBytes(sqliteFile("de.db",
			"CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT, translation TEXT, transcription TEXT, main_form TEXT)",
			"INSERT INTO words (word, translation, transcription, main_form) VALUES ('town', 'Stadt', '', '')").toPath()));
		ReadActivity read = openChapter(1001, 0);
		press(read, "town", false);
		// The download and the lookup run in the background before the dictionary screen starts.
		waitUntil(() -> shadowOf(read).peekNextStartedActivity() != null);
		assertEquals("Stadt", started(read, DictionaryActivity.class).getStringExtra("translation"));
	}
}
