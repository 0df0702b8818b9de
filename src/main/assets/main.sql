-- main.db: the course list (classes) and the online dictionaries list.
-- _id 1..998 open a course database, 999 is the promo entry, above 999 a book list.
CREATE TABLE classes (_id INTEGER PRIMARY KEY, ord INTEGER, title TEXT, subtitle TEXT, db_name TEXT, product_code TEXT);
INSERT INTO classes VALUES (0, 0, 'DATA_VERSION', '21', '', '');
INSERT INTO classes VALUES (1, 1, 'Грамматика', 'Глагол to be, Present Simple, Past Simple', 'grammar.db', 'ienglish');
INSERT INTO classes VALUES (2, 2, 'Слова', 'Еда, животные, цвета', 'words.db', 'ienglish');
INSERT INTO classes VALUES (3, 3, 'Мои слова', 'Слова, добавленные из словаря', 'user_words.db', 'ienglish');
INSERT INTO classes VALUES (1001, 5, 'Параллельные книги', 'Книги на английском с переводом', 'books.db', 'ienglish');
INSERT INTO classes VALUES (1003, 7, 'Диалоги', 'Разные жизненные ситуации', 'dialogs.db', 'ienglish');
INSERT INTO classes VALUES (999, 9, 'Другие приложения', 'Программы для изучения языков', '', 'ienglish');
-- filled with the default list by DictionaryDatabase.getDictionaryName while empty
CREATE TABLE web_dictionaries3 (_id integer primary key autoincrement, dictionary_name text, lang_code text, sentence_flag text, dictionary_url text);
