/*
 * Imports a book into the app's per-book databases from one of four sources, then returns to the
 * main screen. When opened with a file or content URI, a background task XOR-decodes the stream
 * into a temporary database, registers the book in books.db under the next free id and moves the
 * file to book<N>.db. If no stream can be opened, the user picks a file by hand. The EPUB, FB2 and
 * plain-text importers instead register the book and copy the book0.db template to book<N>.db,
 * then fill its chapters and texts in an AsyncTask behind a progress dialog whose Cancel button
 * sets activity.busy. EPUB parsing shares static state (bookSections, currentSectionIndex,
 * chapterResources) between its helpers, so those steps depend on running in order within one
 * import.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Activity started with the book file in its Intent data; it asks for storage read permission
 * where needed and hands the URI to BookOpenTask.
 */
public class BookFileLoadActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Set to this in onCreate so the inner task and the chooser listeners can reach the activity.
     */
    Activity hostActivity;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public int permissionRequestCode = 200;
    public String[] requiredPermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Text for the next toast; the posted Runnables read this static field when they run, not when
     * they are posted, so a later assignment made before then changes the text shown.
     */
    static String statusMessage;
    /**
     * Diagnostic text that this class only appends to; nothing here clears it, so it grows across
     * imports.
     */
    static String debugLog = "";
    /**
     * Set on the background thread when no input stream could be opened, then read and reset in
     * onPostExecute to show the file chooser.
     */
    static boolean manualSelectNeeded = false;

    /**
     * One table-of-contents entry of an EPUB: its title, the fragment id that marks where it
     * starts inside a spine resource, and that resource.
     */
    static class BookSection {
        String title;
        String anchorId;
        nl.siegmann.epublib.domain.Resource resource;
        /**
         * Next paragraph position to store for this section; positions start at 1, and
         * insertParagraphs returns the advanced value, which is written back here.
         */
        int paragraphCount = 1;
        /**
         * Row id from insertChapter, filled in by parseChapterTexts before any text is parsed;
         * insertParagraphs stores nothing while it is zero or negative.
         */
        long chapterId;

        public BookSection(String title, String anchorId, nl.siegmann.epublib.domain.Resource resource) {
            this.title = title;
            this.anchorId = anchorId;
            this.resource = resource;
        }
    }

    /**
     * Index into bookSections of the section now receiving text; -1 means no section has started,
     * and text met in that state is dropped. importEpub resets it, and it carries over from one
     * spine resource to the next.
     */
    static int currentSectionIndex = -1;
    /**
     * Flattened table of contents in depth-first order, parents before children; rebuilt at the
     * start of each EPUB import task.
     */
    static List<BookSection> bookSections;
    /**
     * Spine resources in reading order, with adjacent repeats removed.
     */
    static List<nl.siegmann.epublib.domain.Resource> chapterResources;

    // Splits HTML text at <p> tags, stores each non-empty paragraph and returns the next paragraph index.
    private static int insertParagraphs(BooksActivity activity, WordIndex bookDB, long chapterId, int paragraphIndex, String chapterText)
    {

        // Returns the index unchanged when the section has no chapter row yet or there is no text,
        // so the caller's stored count stays as it was.
        if (chapterId <= 0 || chapterText == null)
        {
            return paragraphIndex;
        }

        // Marker placed before every opening p tag followed by a space. Example: '<p
        // class="a">One</p><p class="b">Two</p>' becomes '¤<p class="a">One</p>¤<p
        // class="b">Two</p>¤'. That gives an empty first piece, which is skipped, then One and
        // Two, so the returned index is two higher.
        String separator = "¤";

        String temp = chapterText.replace("<p ", "¤<p ").replace("<P ", "¤<P ");
        // The trailing separator ends the last paragraph, so the loop ends with remains empty once
        // that paragraph has been cut off.
        temp += separator;
        String remains = temp;


        while (!remains.equals(""))
        {
            // busy is set by the progress dialog's Cancel button; stopping here returns the index
            // just after the last stored paragraph.
            if (activity.busy)
            {
                break;
            }

            // The lowercased copy is used only to find the separator; the paragraph itself is cut
            // from remains, so the stored text keeps its case.
            String paragraph = remains.toLowerCase();
            int sepPos = paragraph.indexOf(separator);
            if (sepPos >= 0)
            {
                paragraph = remains.substring(0, sepPos);
                remains = remains.substring(sepPos + 1);
            }
            else
            {
                paragraph = remains;
                remains = "";
            }

            // Removes every tag non-greedily, then the separator and line breaks, leaving the
            // plain paragraph text.
            paragraph = paragraph.replaceAll("\\<.*?\\>", "");
            paragraph = paragraph.replace(separator, "");
            paragraph = paragraph.replace("\n", "");
            paragraph = paragraph.replace("\r", "");
            paragraph = paragraph.trim();

            // Pieces that hold only tags or whitespace are skipped and take no index.
            if(paragraph != null && !paragraph.equals(""))
            {
                bookDB.insertText("texts_foreign", chapterId, paragraphIndex, paragraph);
                paragraphIndex++;

                // This runs on the import task's background thread, so the progress Runnable is
                // posted to the UI thread rather than called.
                activity.progress++;
                activity.runOnUiThread(activity.progressUpdater);
           }
        }

            return paragraphIndex;
    }

    // Looks for the next table-of-contents anchor after the current section's, stores the
    // paragraphs around it under the matching sections and returns the text that is left.
    static String consumeChapterMarker(String text, BooksActivity activity, WordIndex bookDB)
    {
        boolean found = false;

        // Only sections after the current one are searched, so anchors are expected in the same
        // order as bookSections; an earlier section's anchor found later is ignored.
        int startIndex = 0;
        if (currentSectionIndex >= 0)
        {
            startIndex = currentSectionIndex + 1;
        }

        for (int i = startIndex; i < bookSections.size() && !found; i++)
        {
            int sectionStartPos = -1;

            // Anchors are matched as quoted attribute values, e.g. anchor c2 matches id="c2" or
            // id='c2'; the double-quoted form is tried first.
            String doubleQuotedAnchorId = "\"" + bookSections.get(i).anchorId + "\"";
            String singleQuotedAnchorId = "'" + bookSections.get(i).anchorId + "'";

            // A section with a blank anchor starts at the top of its resource and is chosen in
            // parseChapterTexts instead, so it is never searched for here.
            if (!bookSections.get(i).anchorId.trim().isEmpty())
            {
                sectionStartPos = text.indexOf(doubleQuotedAnchorId);
            }

            if (sectionStartPos == -1 && !bookSections.get(i).anchorId.trim().isEmpty())
            {
                sectionStartPos = text.indexOf(singleQuotedAnchorId);
            }

            if (sectionStartPos >= 0)
            {
                // save chapter paragraphs into db
                if (currentSectionIndex != -1)
                {
                    // Everything before the anchor belongs to the section that is ending. The cut
                    // leaves a tag such as '<h2 id=' open, and appending '>' closes it so the tag
                    // stripper removes it; a doubled '>' is collapsed.
                    String tagAtLeftRestoredText = text.substring(0, sectionStartPos) + ">";
                    tagAtLeftRestoredText = tagAtLeftRestoredText.replace(">>", ">");

                    bookSections.get(currentSectionIndex).paragraphCount = insertParagraphs(activity, bookDB, bookSections.get(currentSectionIndex).chapterId, bookSections.get(currentSectionIndex).paragraphCount, tagAtLeftRestoredText);
                }

                // From here the new section owns the text, starting at its anchor.
                currentSectionIndex = i;
                text = text.substring(sectionStartPos);
                text = text.trim();

                if (!text.isEmpty())
                {
                    // Prefixing '<' turns the leftover attribute, e.g. '"c2">Title</h2>', into the
                    // tag-like '<"c2">', which insertParagraphs strips.
                    text = "<" + text;
                    text = text.replace("<<", "<");

                    // A later anchor on the same line starts the next section there.
                    consumeChapterMarker(text, activity, bookDB);

                    // The recursive call has stored the whole remainder or passed it on, so
                    // nothing is left. In every branch this method returns an empty string, which
                    // is why the caller's loop runs once per line.
                    text = "";
                }

                // Title of the section now being filled, used as the progress label.
                activity.progressLabel = bookSections.get(currentSectionIndex).title;
                found = true;
            }
        }

        // No further anchor on this line: the whole text belongs to the current section, or is
        // dropped when no section has started yet.
        if (!found)
        {
            if (currentSectionIndex != -1)
            {
                text = text.trim();

                if (!text.isEmpty())
                {
                    // Prefixing '<' and collapsing '<<' leaves unchanged a line that already
                    // starts with a tag.
                    text = "<" + text;
                    text = text.replace("<<", "<");

                    bookSections.get(currentSectionIndex).paragraphCount = insertParagraphs(activity, bookDB, bookSections.get(currentSectionIndex).chapterId, bookSections.get(currentSectionIndex).paragraphCount, text);
                }
            }

            text = "";
        }

        return text;
    }

    /**
     * Moves sourceFile to destFile by a byte copy in 1 KB chunks, then deletes the source. The
     * delete sits in the outer finally, so it runs even when the copy throws. Failures are shown
     * as a toast posted to the UI thread, since callers may be on a background thread.
     */
    public static void copyFile(final Activity activity, File sourceFile, File destFile)
    {
        try
        {
            InputStream is = null;
            try
            {
                is = new FileInputStream(sourceFile);
                OutputStream os = new FileOutputStream(destFile);
                try
                {
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies until read reports end of stream; only the bytes actually read are
                    // written.
                    while ((length = is.read(buffer)) > 0)
                    {
                        os.write(buffer, 0, length);
                    }
                }
                finally
                {
                    // Closed in finally so the output file handle is released even if a write
                    // fails.
                    os.close();
                }
            }
            finally
            {
                if (is != null)
                {
                    is.close();
                }
                sourceFile.delete();
            }
        }
        catch(IOException ex)
        {
            statusMessage = "copyMoveFile: " + ex.getMessage();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, statusMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Imports a packaged book. It decodes the stream into a temporary database, reads the titles
     * and author from its info table, registers the book in books.db with id max + 1 and moves the
     * file to book<N>.db beside main.db. It ends on the UI thread by opening MainActivity and
     * finishing the given activity, which is what BookOpenTask later sees through isFinishing().
     */
    public static void importBookFromStream(final Activity activity, InputStream bookStream)
    {
        // Random name from 0.db to 999999.db; nextFloat is below 1, so the floored product never
        // reaches 1000000.
        String tempFileName = String.valueOf((int)Math.floor(new Random().nextFloat() * 1000000f)) + ".db";
        String mainDbPath = PhraseDatabase.mainDatabasePath(activity);
        // All book files live in the main database's directory; their paths are made by replacing
        // the main.db file name.
        String tempFilePath = mainDbPath.replace("main.db", tempFileName);
        File tempFile = new File(tempFilePath);

        // If decoding fails, the partial temporary file is removed and nothing is registered.
        if (!copyDecryptedStream(activity, bookStream, tempFile))
        {
            tempFile.delete();
            return;
        }

        WordIndex bookInputDB = new WordIndex(activity, tempFileName);
        bookInputDB.openDatabase();

        // The condition 1 = 1 matches every row, so no filter is applied to the info table.
        String foreignTitle = bookInputDB.getStringWhere("info", "foreign_title", "1 = 1");
        String nativeTitle = bookInputDB.getStringWhere("info", "native_title", "1 = 1");
        String author = bookInputDB.getStringWhere("info", "author", "1 = 1");
        bookInputDB.close();

        WordIndex booksListDB = WordIndex.open(activity, "books.db");
        if (booksListDB == null)
        {
            debugLog += "booksListDB == null; ";
        }

        // New books take the next id after the highest one; the same number names both the
        // books.db row and the book<N>.db file.
        long bookListIndex = booksListDB.getMaxBookId() + 1;
        debugLog += "bookId = " + bookListIndex + "; ";

        booksListDB.insertBook(bookListIndex, author, foreignTitle, nativeTitle);

        String bookFilePath = mainDbPath.replace("main.db", "book" + bookListIndex + ".db");
        // copyFile deletes the temporary file after copying, so no temporary database is left
        // behind.
        copyFile(activity, tempFile, new File(bookFilePath));

        statusMessage = activity.getString(R.string.i_book_loaded);
        DebugLog.log(activity, "Book file loaded", "Pba file loaded: " + foreignTitle);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, statusMessage, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    /**
     * Writes sourceStream to destFile with every byte XOR-ed with a fixed key, and closes the
     * source stream in every case. Returns true on success; on an I/O error it posts a toast and
     * returns false, so the caller can delete destFile.
     */
    static public boolean copyDecryptedStream(final Activity activity, InputStream sourceStream, File destFile)
    {
        try
        {
            try
            {
                OutputStream os = new FileOutputStream(destFile);
                try
                {
                    byte[] buffer = new byte[1024];
                    int length;
                    int encryptionKey = 99;
                    while ((length = sourceStream.read(buffer)) > 0)
                    {
                        // XOR-decode the whole buffer with a single-byte key
                        for (int i = 0, len = buffer.length; i < len; i++)
                        {
                            buffer[i] = (byte) (buffer[i] ^ encryptionKey);
                        }

                        // The loop flips the whole buffer, but only the first length bytes are
                        // written, so leftover bytes from an earlier, longer read never reach the
                        // file.
                        os.write(buffer, 0, length);
                    }

                    debugLog += " copyCryptedStream finished; ";
                }
                finally
                {
                    os.close();
                }
            }
            finally
            {
                if (sourceStream != null)
                {
                    sourceStream.close();
                }
            }
            return true;
        }
        catch(IOException ex)
        {
            statusMessage = "copyStream: " + ex.getMessage();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, statusMessage, Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
    }

    /**
     * Creates the file for a new book by copying the book0.db template byte for byte to
     * book<N>.db, and records that path in activity.pendingFileName. The importers call it before
     * WordIndex.openBook for the new id, so the file they open is this copy.
     */
    static void createBookDb(final BooksActivity activity, long bookListIndex)
    {
        String mainDbPath = PhraseDatabase.mainDatabasePath(activity);
        String book0FileName = mainDbPath.replace("main.db", "book0.db");

        activity.pendingFileName = mainDbPath.replace("main.db", "book" + bookListIndex + ".db");

        WordIndex.openBook(activity, "books.db", 0L);

        File sourceFile = new File(book0FileName);
        File destFile = new File(activity.pendingFileName);

        try
        {
            InputStream is = null;
            try
            {
                is = new FileInputStream(sourceFile);
                OutputStream os = new FileOutputStream(destFile);
                try
                {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) > 0)
                    {
                        os.write(buffer, 0, length);
                    }
                }
                finally
                {
                    os.close();
                }
            }
            finally
            {
                if (is != null)
                {
                    is.close();
                }
            }
        }
        catch(IOException ex)
        {
            statusMessage = "createBookDb: " + ex.getMessage();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, statusMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Parses the EPUB on the caller's thread, registers it in books.db and creates its database;
     * EpubImportTask then stores the text in the background. The authors list is turned into text
     * with its square brackets removed.
     */
    public static void importEpub(final BooksActivity activity, InputStream stream)
    {
        // Forgets the section left by any earlier import, so text before the first anchor is not
        // stored under a stale section.
        currentSectionIndex = -1;

        try
        {
            nl.siegmann.epublib.epub.EpubReader epubReader = new nl.siegmann.epublib.epub.EpubReader();
            nl.siegmann.epublib.domain.Book epub;

            try
            {
                epub = epubReader.readEpub(stream);

                if (epub == null)
                {
                    Toast.makeText(activity, "epubReader.readEpub returns null", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            catch(Exception ex)
            {
                Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }

            WordIndex booksListDB = WordIndex.open(activity, "books.db");
            if (booksListDB == null)
            {
                debugLog += "booksListDB == null; ";
            }

            long bookListIndex = booksListDB.getMaxBookId() + 1;
            booksListDB.insertBook(bookListIndex, epub.getMetadata().getAuthors().toString().replace("[", "").replace("]", ""), epub.getTitle(), "");

            createBookDb(activity, bookListIndex);
            WordIndex bookDB = WordIndex.openBook(activity, "books.db", bookListIndex);

            // Marks a long operation as started; EpubImportTask.onPostExecute ends it.
            MainActivity.beginLongOperation(activity);
            activity.progressDialog = new ProgressDialog(activity, VelvaVelApplication.getProgressDialogTheme(activity));
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.setIndeterminate(true);
            // Back key and outside taps cannot cancel the dialog. Cancelling works only through
            // the negative button, which sets busy; the parsing loops check that flag and stop,
            // and onPostExecute still runs afterwards.
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.setCanceledOnTouchOutside(false);
            activity.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.i_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    activity.busy = true;
                }
            });
            activity.progressDialog.show();
            // Progress counts stored paragraphs, from zero for this import.
            activity.progress = 0;

            final EpubImportTask task = new EpubImportTask(activity, stream, bookDB, epub);
            task.execute();

            DebugLog.log(activity, "Book file loaded", "Epub file loaded");
        }
        catch(Exception ex)
        {
            statusMessage = "LoadEPub: " + ex.getMessage();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, statusMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Runs the EPUB parsing off the UI thread, then returns to the main screen with the book list
     * reloaded.
     */
    public static class EpubImportTask extends AsyncTask<Void, Long, Void> {
        BooksActivity activity;
        nl.siegmann.epublib.domain.Book epubBook;
        WordIndex db;

        public EpubImportTask(BooksActivity activity, InputStream stream, WordIndex db, nl.siegmann.epublib.domain.Book book)
        {
            this.activity = activity;
            this.db = db;
            this.epubBook = book;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sections are collected in table-of-contents order before parsing, because
            // consumeChapterMarker searches them forward from the current index.
            bookSections = new ArrayList<BookSection>();
            collectTocEntries(activity, epubBook, epubBook.getTableOfContents().getTocReferences(), "");
            parseChapterTexts(activity, db, epubBook);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try
            {
                // onPostExecute already runs on the UI thread, so runOnUiThread runs the action at
                // once here.
                EpubImportTask.this.activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.progressDialog.dismiss();

                        BooksActivity.reloadBooks(activity);
                        Toast.makeText(activity, activity.getString(R.string.i_book_loaded), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(activity, MainActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
            }
            catch(Exception ex)
            {
            }

            // Pairs with beginLongOperation in importEpub, and runs even if the finishing step
            // threw.
            MainActivity.endLongOperation(activity);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Registers a plain-text file as a book with no author, titled with the file name minus '.txt'
     * (notes.txt gives notes). It creates the book's database and imports the lines in
     * TxtImportTask behind the same cancelable progress dialog. A failure before the task starts
     * is only printed.
     */
    public static void importTxt(final BooksActivity activity, String fileName, InputStream stream) {
        try
        {
            WordIndex booksListDB = WordIndex.open(activity, "books.db");
            long bookListIndex = booksListDB.getMaxBookId() + 1;
            booksListDB.insertBook(bookListIndex, "", new File(fileName).getName().replace(".txt", ""), "");

            createBookDb(activity, bookListIndex);
            WordIndex bookDB = WordIndex.openBook(activity, "books.db", bookListIndex);

            MainActivity.beginLongOperation(activity);
            activity.progressDialog = new ProgressDialog(activity, VelvaVelApplication.getProgressDialogTheme(activity));
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.setIndeterminate(true);
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.setCanceledOnTouchOutside(false);
            activity.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.i_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    activity.busy = true;
                }
            });
            activity.progressDialog.show();
            activity.progress = 0;

            final TxtImportTask task = new TxtImportTask(activity, bookDB, stream);
            task.execute();

            DebugLog.log(activity, "Book file loaded", "Txt file loaded");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the text stream on a background thread; an I/O error ends the import early, but
     * onPostExecute still shows the book-loaded message.
     */
    public static class TxtImportTask extends AsyncTask<Void, Long, Void> {
        BooksActivity activity;
        InputStream stream;
        WordIndex db;

        public TxtImportTask(BooksActivity activity, WordIndex db, InputStream stream)
        {
            this.activity = activity;
            this.db = db;
            this.stream = stream;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                importPlainText(activity, db, stream);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try
            {
                TxtImportTask.this.activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.progressDialog.dismiss();

                        BooksActivity.reloadBooks(activity);
                        Toast.makeText(activity, activity.getString(R.string.i_book_loaded), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(activity, MainActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
            }
            catch(Exception ex)
            {
            }

            MainActivity.endLongOperation(activity);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Flattens the table of contents depth first, adding each parent before its children and
     * prefixing child titles with the parent's full title, e.g. Part 1 > Chapter 2 becomes 'Part
     * 1: Chapter 2'. Each entry keeps its trimmed fragment id and the spine resource found through
     * the entry's index in the spine. Stops at once when busy is set.
     */
    static private void collectTocEntries(BooksActivity activity, nl.siegmann.epublib.domain.Book epub, List<nl.siegmann.epublib.domain.TOCReference> tocNodes, String prefix)
    {
        if (tocNodes == null || activity.busy)
        {
            return;
        }

        for (int i = 0; i < tocNodes.size(); i++)
        {
            nl.siegmann.epublib.domain.TOCReference tocNode = tocNodes.get(i);
            String title = tocNode.getTitle();

            if (!prefix.equals(""))
            {
                title = prefix + ": " + title;
            }

            // Both branches add the entry the same way; a node with children also recurses, with
            // its title as the new prefix.
            if (tocNode.getChildren() != null && tocNode.getChildren().size() > 0)
            {
                bookSections.add(new BookSection(title, tocNodes.get(i).getFragmentId().trim(), epub.getSpine().getResource(epub.getSpine().getResourceIndex(tocNode.getResource()))));
                collectTocEntries(activity, epub, tocNode.getChildren(), title);
            }
            else
            {
                bookSections.add(new BookSection(title, tocNodes.get(i).getFragmentId().trim(), epub.getSpine().getResource(epub.getSpine().getResourceIndex(tocNode.getResource()))));
            }
        }
    }

    /**
     * Creates one chapter row per section. It then reads every spine resource from the first
     * section's resource onward, line by line, and feeds each body line to consumeChapterMarker,
     * which routes the text to sections by anchor.
     */
    static private void parseChapterTexts(final BooksActivity activity, WordIndex bookDB, nl.siegmann.epublib.domain.Book epub)
    {
        // Chapter ids must exist before any text is stored, because insertParagraphs ignores
        // sections without one.
        for(int i = 0; i < bookSections.size(); i++)
        {
           BookSection bookSection = bookSections.get(i);
           bookSection.chapterId = bookDB.insertChapter(bookSection.title);
        }

        chapterResources = new ArrayList<>();

        nl.siegmann.epublib.domain.Resource previousResource = null;
        for(int i = 0; i < epub.getSpine().getSpineReferences().size(); i++)
        {
            nl.siegmann.epublib.domain.Resource currentResource = epub.getSpine().getSpineReferences().get(i).getResource();
            // Consecutive spine entries that point to the same resource are kept once, so a
            // resource is not read twice in a row; repeats further apart are kept.
            if (currentResource != previousResource)
            {
                chapterResources.add(currentResource);
                previousResource = currentResource;
            }
        }

        nl.siegmann.epublib.domain.Resource currentResource = null;

        // Reading starts at the first section's resource, so spine items before it are skipped;
        // without sections or a resource it starts at the first spine item.
        if (bookSections.size() > 0 && bookSections.get(0).resource != null)
        {
            currentResource = bookSections.get(0).resource;
        }
        else
        {
            if (chapterResources.size() > 0)
            {
                currentResource = chapterResources.get(0);
            }
        }

        int startItemIndex = 0;

        if (currentResource != null)
        {
            // nothing is parsed when the first resource is not among the spine resources
            startItemIndex = chapterResources.size();
            for (int i = 0; i < chapterResources.size(); i++)
            {
                if (chapterResources.get(i) == currentResource)
                {
                    startItemIndex = i;
                    break;
                }
            }
        }

        for (int i = startItemIndex; i < chapterResources.size(); i++)
        {
            currentResource = chapterResources.get(i);

            // A section with no anchor owns its resource from the top; the first such match
            // becomes current, otherwise the previous resource's section continues.
            for (int j = 0; j < bookSections.size(); j++)
            {
                if (bookSections.get(j).anchorId.trim().isEmpty() && bookSections.get(j).resource == currentResource)
                {
                    currentSectionIndex = j;
                    break;
                }
            }

            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(currentResource.getInputStream()));

                if (reader != null)
                {
                    String bodyText = "";

                    boolean endOfFile = false;
                    boolean bodyFound = false;

                    while(!endOfFile)
                    {
                        // Lines before the one containing '<body' are skipped, so head content is
                        // never stored; that line is kept from '<body' onward.
                        if(!bodyFound)
                        {
                            String line = reader.readLine();

                            if (line != null)
                            {
                                line = line.trim();
                                int bodyStart = line.indexOf("<body");
                                if (bodyStart >= 0)
                                {
                                    bodyText = line.substring(bodyStart);
                                    bodyFound = true;
                                }
                            }
                            else
                            {
                                endOfFile = true;
                            }
                        }
                        else
                        {
                            // consumeChapterMarker always returns an empty string, so this loop
                            // passes the line once.
                            while(!bodyText.isEmpty())
                            {
                                bodyText = consumeChapterMarker(bodyText, activity, bookDB);
                            }

                            String line = reader.readLine();

                            if (line != null)
                            {
                                bodyText = line.trim();
                            }
                            else
                            {
                                bodyText = "";
                            }

                            // Ends after the last line has been passed; an empty line read before
                            // then gives empty bodyText, which the inner loop skips.
                            endOfFile = (line == null);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // A resource that fails is reported and skipped; the next resource is still read.
                statusMessage = ex.getMessage();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, statusMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Parses an FB2 document on the caller's thread, builds an author string, registers the book
     * and creates its database; Fb2ImportTask then stores the section text behind a cancelable
     * progress dialog. Parsing comes first, so when it throws, the error is only printed and no
     * book is registered.
     */
    public static void importFb2(final BooksActivity activity, InputStream stream)
    {
        try
        {
            fb2.FictionBook fb2Document = new fb2.FictionBook(stream);

            WordIndex booksListDB = WordIndex.open(activity, "books.db");
            long bookListIndex = booksListDB.getMaxBookId() + 1;

            String authorsName = "";
            ArrayList<fb2.Person> authors = fb2Document.getDescription().getTitleInfo().getAuthors();

            // Falls back to the document-info authors when the title info lists none.
            if (authors == null || authors.size() == 0)
            {
                authors = fb2Document.getDescription().getDocumentInfo().getAuthors();
            }

            for (int i = 0; i < authors.size(); i++)
            {
                if (!authorsName.equals(""))
                {
                    authorsName = authorsName + ", ";
                }

                String authorName;

                // Each author's name is the full name, else the first and last names joined by a
                // space and trimmed, else the nickname. Names are joined with ', ', e.g. one
                // author with only a full name Full and one with only a nickname Nick give 'Full,
                // Nick'.
                authorName = authors.get(i).getFullName();
                if (authorName.equals(""))
                {
                    authorName = (authors.get(i).getFirstName() + " " + authors.get(i).getLastName()).trim();
                }

                if (authorName.equals(""))
                {
                    authorName = authors.get(i).getNickname();
                }

                authorsName += authorName;
            }

            booksListDB.insertBook(bookListIndex, authorsName, fb2Document.getTitle(), "");

            createBookDb(activity, bookListIndex);
            WordIndex bookDB = WordIndex.openBook(activity, "books.db", bookListIndex);

            MainActivity.beginLongOperation(activity);
            activity.progressDialog = new ProgressDialog(activity, VelvaVelApplication.getProgressDialogTheme(activity));
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.setIndeterminate(true);
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.setCanceledOnTouchOutside(false);
            activity.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.i_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    activity.busy = true;
                }
            });
            activity.progressDialog.show();
            activity.progress = 0;

            final Fb2ImportTask task = new Fb2ImportTask(activity, bookDB, fb2Document);
            task.execute();

            DebugLog.log(activity, "Book file loaded", "Fb2 file loaded");
        }
        catch(ParserConfigurationException | IOException | SAXException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the FB2 body's sections on a background thread, then returns to the main screen with
     * the book list reloaded.
     */
    public static class Fb2ImportTask extends AsyncTask<Void, Long, Void> {
        BooksActivity activity;
        fb2.FictionBook fb2Document;
        WordIndex db;

        public Fb2ImportTask(BooksActivity activity, WordIndex db, fb2.FictionBook fb2)
        {
            this.activity = activity;
            this.db = db;
            this.fb2Document = fb2;
        }

        @Override
        protected Void doInBackground(Void... params) {
            importFb2Sections(activity, db, fb2Document, fb2Document.getBody().getSections(), "");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try
            {
                Fb2ImportTask.this.activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.progressDialog.dismiss();

                        BooksActivity.reloadBooks(activity);
                        Toast.makeText(activity, activity.getString(R.string.i_book_loaded), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(activity, MainActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
            }
            catch(Exception ex)
            {
            }

            MainActivity.endLongOperation(activity);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Walks sections recursively; only sections without subsections become chapters, titled with
     * their ancestors' titles joined by ': '. Each chapter gets an empty native text at position 1
     * and its non-blank elements as foreign texts numbered from 1, e.g. elements 'A', '', 'B' are
     * stored at 1 and 2.
     */
    private static void importFb2Sections(BooksActivity activity, WordIndex bookDB, fb2.FictionBook fb2Document, ArrayList<fb2.Section> sections, String parentTitle)
    {
        if (sections == null || activity.busy)
        {
            return;
        }

        for (fb2.Section section : sections)
        {
            String sectionTitle = section.getTitleString(": ", " ");

            if (!parentTitle.equals(""))
            {
                sectionTitle = parentTitle + ": " + sectionTitle;
            }

            // A title that is still empty after joining is replaced, so every chapter has a label.
            if (sectionTitle.equals(""))
            {
                sectionTitle = "<No title>";
            }

            if (section.getSections().size() > 0)
            {
                importFb2Sections(activity, bookDB, fb2Document, section.getSections(), sectionTitle);
            }
            else
            {
                activity.progressLabel = sectionTitle;
                long chapterId = bookDB.insertChapter(sectionTitle);
                int nativeTextPos = 1;
                bookDB.insertText("texts_native", chapterId, nativeTextPos, "");

                int lineNo = 1;
                ArrayList<fb2.Element> elements = section.getElements();
                for (fb2.Element element : elements)
                {
                    // Cancel returns from this level at once; deeper calls started afterwards
                    // return on their entry check of busy.
                    if (activity.busy)
                    {
                        return;
                    }

                    String line = element.getText();

                    if (!line.trim().equals(""))
                    {
                        bookDB.insertText("texts_foreign", chapterId, lineNo, line);

                        lineNo++;
                    }

                    // Progress counts every element, blank ones included, so it can exceed the
                    // number of stored lines.
                    activity.progress++;
                    activity.runOnUiThread(activity.progressUpdater);
                }
            }
        }
    }

    /**
     * Stores the whole stream as one chapter: an empty native text at position 1, then each
     * non-blank line as a foreign text numbered from 1, in file order. Reading stops at end of
     * stream or when busy is set, and the reader is closed when the loop ends normally.
     */
    static private void importPlainText(BooksActivity activity, WordIndex bookDB, InputStream stream)
          throws IOException
    {
        {
            long chapterId = bookDB.insertChapter("<Plain text>");
            int nativeTextPos = 1;
            bookDB.insertText("texts_native", chapterId, nativeTextPos, "");

            int lineNo = 1;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line = reader.readLine();
            while (line != null && !activity.busy)
            {
                if (!line.trim().equals(""))
                {
                    bookDB.insertText("texts_foreign", chapterId, lineNo, line);
                    lineNo++;
                }

                activity.progressLabel = "Line";
                activity.progress++;
                activity.runOnUiThread(activity.progressUpdater);

                line = reader.readLine();
            }
            reader.close();
        }
    }


    /**
     * Applies the theme, shows the Up button and starts the import, asking for storage permission
     * first where the platform needs it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the layout is inflated
        // with it.
        VelvaVelApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_file_load);

        android.support.v7.app.ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        hostActivity = this;

        // From API 23 the storage permission must be granted at run time, so the import then
        // starts from onRequestPermissionsResult; earlier versions start it directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }
        else
        {
            final BookOpenTask task = new BookOpenTask();
            task.execute();
        }
    }

    /**
     * Only the first result is checked, matching the single entry in requiredPermissions; denial
     * shows a message and closes the activity without importing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if (requestCode == permissionRequestCode)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                final BookOpenTask task = new BookOpenTask();
                task.execute();
            }
            else
            {
                Toast.makeText(this, getText(R.string.i_permission_required), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * The action bar's Up button just closes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the book URI from the launching Intent on a background thread and imports it with
     * importBookFromStream; when no stream can be opened, onPostExecute falls back to a file
     * chooser.
     */
    private class BookOpenTask extends AsyncTask<Void, Void, Void> {
        public BookOpenTask() {
        }

        /**
         * Compares canonical paths, so links and '..' are resolved first; the separator check
         * stops a sibling such as /data/app2 from matching /data/app.
         */
        private boolean isInsideAppDataDir(File file) throws IOException {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor = null;
            try
            {
                android.content.Intent intent = hostActivity.getIntent();
                Uri uri = intent.getData();

                debugLog += uri.getScheme() + "; ";

                InputStream stream;

                // A content URI is opened through the content resolver only after a query returns
                // a cursor; a null cursor leaves stream null and leads to manual selection.
                if (uri != null && "content".equals(uri.getScheme()))
                {
                    cursor = getContentResolver().query(uri, null, null, null, null);

                    if (cursor == null)
                    {
                        debugLog += "1: " + uri.getLastPathSegment() + " 2: " + uri.getPath();
                    }

                    if (cursor != null)
                    {
                        cursor.moveToFirst();
                        stream = getContentResolver().openInputStream(uri);
                    }
                    else
                    {
                        stream = null;
                    }
                }
                else
                {
                    // Any other URI is taken as a file path; a file inside this app's own data
                    // directory is refused with an IOException, which leads to the open-error
                    // message.
                    File bookFile = new File(uri.getPath()).getCanonicalFile();
                    if (isInsideAppDataDir(bookFile))
                    {
                        throw new IOException("File is not accessible: " + uri.getPath());
                    }
                    stream = new FileInputStream(bookFile);
                }

                if(stream == null)
                {
                    manualSelectNeeded = true;
                    return null;
                }

                DebugLog.log(hostActivity, "Book file scheme", "Book file scheme: " + uri.getScheme());

                // Runs the whole import here on the background thread; on success it has already
                // posted the switch to MainActivity.
                importBookFromStream(hostActivity, stream);

                if (cursor != null)
                {
                    cursor.close();
                }
            }
            catch(Exception ex)
            {
                // Every failure ends with the generic open-error toast; onPostExecute then still
                // returns to the main screen, since manualSelectNeeded stays false.
                if (cursor != null)
                {
                    cursor.close();
                }
                statusMessage = hostActivity.getString(R.string.i_book_open_error);

                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(hostActivity, statusMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (manualSelectNeeded)
            {
                manualSelectNeeded = false;

                statusMessage = hostActivity.getString(R.string.i_manual_file_select);

                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(hostActivity, statusMessage, Toast.LENGTH_LONG).show();
                    }
                });

                // A picked file is imported directly; cancelling the chooser returns to the main
                // screen without importing.
                FileChooser fileChooser = new FileChooser(hostActivity, false, "", getString(R.string.i_import_book_hint));
                fileChooser.setListener(new FileChooser.FileSelectListener() {
                    @Override
                    public void onFileSelected(File file) {
                        try
                        {
                            FileInputStream fs = new FileInputStream(file.getPath());
                            importBookFromStream(hostActivity, fs);

                            // A finished import has already opened the main screen.
                            if (!isFinishing())
                            {
                                Intent intent = new Intent(hostActivity, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                        catch(Exception ex)
                        {
                            String message = hostActivity.getText(R.string.i_book_open_error) + ". " + ex.getMessage();
                            Toast.makeText(hostActivity, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                fileChooser.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Intent intent = new Intent(hostActivity, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                fileChooser.show();
            }
            // A finished import has already opened the main screen.
            else if (!isFinishing())
            {
                Intent intent = new Intent(hostActivity, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }

    }
}
