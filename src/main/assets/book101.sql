-- book101.db: a plain book. Each texts row is one page with its translation; the native text
-- ends each sentence with the marker ¤ so the sentences pair up.
CREATE TABLE chapters (_id INTEGER PRIMARY KEY, book_id INTEGER, foreign_title TEXT, native_title TEXT, total_texts_qnt INTEGER, read_texts_qnt INTEGER, curr_text_id INTEGER);
CREATE TABLE texts (_id INTEGER PRIMARY KEY, chap_id INTEGER, ord INTEGER, foreign_text TEXT, native_text TEXT, read_flag INTEGER, open_flag INTEGER);
CREATE TABLE dictionary (_id INTEGER PRIMARY KEY, word TEXT, translation TEXT, transcription TEXT, main_form TEXT);
INSERT INTO chapters VALUES (1, 101, 'Chapter 1. Tom', 'Глава 1. Том', 2, 0, NULL);
INSERT INTO chapters VALUES (2, 101, 'Chapter 2. The dog', 'Глава 2. Собака', 1, 0, NULL);
INSERT INTO texts VALUES (1, 1, 1, 'Tom lives in a small town. He has a red house.', 'Том живёт в маленьком городе.¤ У него красный дом.¤', NULL, NULL);
INSERT INTO texts VALUES (2, 1, 2, 'Every morning Tom buys bread. Then he goes to work.', 'Каждое утро Том покупает хлеб.¤ Потом он идёт на работу.¤', NULL, NULL);
INSERT INTO texts VALUES (3, 2, 3, 'Tom has a dog. The dog likes milk!', 'У Тома есть собака.¤ Собака любит молоко!¤', NULL, NULL);
INSERT INTO dictionary (word, translation, transcription, main_form) VALUES ('tom', 'Том (имя)', 'tɒm', '');
