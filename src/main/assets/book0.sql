-- book0.db: the empty book copied to book<N>.db for each imported book (chapters, texts_foreign
-- paragraphs and texts_native translations, as in book201.sql).
CREATE TABLE chapters (_id INTEGER PRIMARY KEY, book_id INTEGER, foreign_title TEXT, native_title TEXT, total_texts_qnt INTEGER, read_texts_qnt INTEGER, curr_text_id INTEGER);
CREATE TABLE texts (_id INTEGER PRIMARY KEY, chap_id INTEGER, ord INTEGER, foreign_text TEXT, native_text TEXT, read_flag INTEGER, open_flag INTEGER);
CREATE TABLE texts_foreign (_id INTEGER PRIMARY KEY, chap_id INTEGER, pos INTEGER, text TEXT, sentence_index INTEGER);
CREATE TABLE texts_native (_id INTEGER PRIMARY KEY, chap_id INTEGER, pos INTEGER, text TEXT);
CREATE TABLE dictionary (_id INTEGER PRIMARY KEY, word TEXT, translation TEXT, transcription TEXT, main_form TEXT);
