-- dialogs.db: the dialogs list, in the same form as books.db.
CREATE TABLE books (_id INTEGER PRIMARY KEY, ord INTEGER, foreign_title TEXT, native_title TEXT, author TEXT, total_texts_qnt INTEGER, read_texts_qnt INTEGER);
INSERT INTO books VALUES (201, 1, 'At the Shop', 'В магазине', '', 2, 0);
