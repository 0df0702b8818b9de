-- book201.db: a book in the imported form. texts_foreign holds the paragraphs of each chapter in
-- pos order; texts_native and texts_native_alt hold their translations under the same _id and pos.
CREATE TABLE chapters (_id INTEGER PRIMARY KEY, book_id INTEGER, foreign_title TEXT, native_title TEXT, total_texts_qnt INTEGER, read_texts_qnt INTEGER, curr_text_id INTEGER);
CREATE TABLE texts (_id INTEGER PRIMARY KEY, chap_id INTEGER, ord INTEGER, foreign_text TEXT, native_text TEXT, read_flag INTEGER, open_flag INTEGER);
CREATE TABLE texts_foreign (_id INTEGER PRIMARY KEY, chap_id INTEGER, pos INTEGER, text TEXT, sentence_index INTEGER);
CREATE TABLE texts_native (_id INTEGER PRIMARY KEY, chap_id INTEGER, pos INTEGER, text TEXT);
CREATE TABLE texts_native_alt (_id INTEGER PRIMARY KEY, chap_id INTEGER, pos INTEGER, text TEXT);
CREATE TABLE dictionary (_id INTEGER PRIMARY KEY, word TEXT, translation TEXT, transcription TEXT, main_form TEXT);
INSERT INTO chapters VALUES (1, 201, 'In the shop', 'В магазине', 1, 0, NULL);
INSERT INTO chapters VALUES (2, 201, 'In the cafe', 'В кафе', 1, 0, NULL);
INSERT INTO texts_foreign VALUES (1, 1, 1, 'Good morning! Can I help you?', NULL);
INSERT INTO texts_foreign VALUES (2, 1, 2, 'Yes, please. I need some bread.', NULL);
INSERT INTO texts_foreign VALUES (3, 1, 3, 'Here you are. Anything else?', NULL);
INSERT INTO texts_foreign VALUES (4, 2, 1, 'A cup of tea, please.', NULL);
INSERT INTO texts_foreign VALUES (5, 2, 2, 'With milk or lemon?', NULL);
INSERT INTO texts_native VALUES (1, 1, 1, 'Доброе утро!¤ Чем могу помочь?¤');
INSERT INTO texts_native VALUES (2, 1, 2, 'Да, пожалуйста.¤ Мне нужен хлеб.¤');
INSERT INTO texts_native VALUES (3, 1, 3, 'Вот, пожалуйста.¤ Что-нибудь ещё?¤');
INSERT INTO texts_native VALUES (4, 2, 1, 'Чашку чая, пожалуйста.¤');
INSERT INTO texts_native VALUES (5, 2, 2, 'С молоком или с лимоном?¤');
INSERT INTO texts_native_alt VALUES (1, 1, 1, 'Хорошее утро!¤ Могу я помочь вам?¤');
INSERT INTO texts_native_alt VALUES (2, 1, 2, 'Да, пожалуйста.¤ Я нуждаюсь в некотором хлебе.¤');
INSERT INTO texts_native_alt VALUES (3, 1, 3, 'Здесь вы есть.¤ Что-нибудь другое?¤');
INSERT INTO texts_native_alt VALUES (4, 2, 1, 'Чашка чая, пожалуйста.¤');
INSERT INTO texts_native_alt VALUES (5, 2, 2, 'С молоком или лимоном?¤');
INSERT INTO dictionary (word, translation, transcription, main_form) VALUES ('lemon', 'лимон', 'ˈlemən', '');
