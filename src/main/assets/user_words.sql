-- user_words.db: "my words". Words added from the dictionary screen, the words list or an import
-- go to theme 1 (code WORDS) under rule 1. It ships without words.
CREATE TABLE themes (_id INTEGER PRIMARY KEY, code TEXT, title TEXT, task_text TEXT, selected INTEGER, open INTEGER, ord INTEGER);
CREATE TABLE rules (_id INTEGER PRIMARY KEY, thm_id INTEGER, rul_no INTEGER, title TEXT, text TEXT);
CREATE TABLE phrases (_id INTEGER PRIMARY KEY AUTOINCREMENT, task_text TEXT, multi INTEGER);
CREATE TABLE parts (_id INTEGER PRIMARY KEY, phr_id INTEGER, thm_id INTEGER, rul_id INTEGER, wrd_no INTEGER);
CREATE TABLE alts (_id INTEGER PRIMARY KEY, prt_id INTEGER, sign INTEGER, text TEXT);
CREATE TABLE transcriptions (_id INTEGER PRIMARY KEY, phr_id INTEGER, transcription TEXT);
CREATE TABLE capital (text TEXT);
CREATE TABLE stats (_id INTEGER PRIMARY KEY, thm_id INTEGER, rul_id INTEGER, phr_id INTEGER, count INTEGER, dtl_no INTEGER, dtl_qnt INTEGER, dtl_sum INTEGER, rating INTEGER);
CREATE TABLE journal (_id INTEGER PRIMARY KEY, lsn_date TEXT, correct_qnt INTEGER, errors_qnt INTEGER, hints_qnt INTEGER, rating INTEGER);
CREATE TABLE errors (_id INTEGER PRIMARY KEY, rul_id INTEGER, phr_id INTEGER, done INTEGER);
CREATE TABLE selected (rul_id integer, phr_id integer);
CREATE TABLE mistakes (_id INTEGER PRIMARY KEY AUTOINCREMENT, rul_id INTEGER, phr_id INTEGER);
CREATE TABLE done (_id INTEGER PRIMARY KEY AUTOINCREMENT, rul_id INTEGER, phr_id INTEGER);
CREATE TABLE words_stat (phr_id INTEGER, correct_qnt INTEGER, mistakes_qnt INTEGER);
CREATE TABLE saved (_id INTEGER PRIMARY KEY AUTOINCREMENT, jrn_id INTEGER, thm_id NUMBER, rul_id INTEGER, phr_id INTEGER);
CREATE TABLE last_lesson (_id INTEGER PRIMARY KEY AUTOINCREMENT, rul_id INTEGER, phr_id INTEGER, done INTEGER);
INSERT INTO themes VALUES (95, 'DATA_VERSION', '21', '', 0, 0, 0);
INSERT INTO themes VALUES (1, 'WORDS', 'Мои слова', '', 1, 1, 1);
INSERT INTO rules VALUES (1, 1, 1, '', '');
-- new phrase ids start at 1001, apart from the words.db ids that samples2.db also keys samples by
INSERT INTO sqlite_sequence (name, seq) VALUES ('phrases', 1000);
