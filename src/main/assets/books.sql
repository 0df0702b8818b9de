-- books.db: the parallel books list. A book's texts are in its own file book<_id>.db.
CREATE TABLE books (_id INTEGER PRIMARY KEY, ord INTEGER, foreign_title TEXT, native_title TEXT, author TEXT, total_texts_qnt INTEGER, read_texts_qnt INTEGER);
INSERT INTO books VALUES (101, 1, 'The Little Town', 'Маленький город', 'Anna Brown', 3, 0);
