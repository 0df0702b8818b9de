-- sentences.db: sentence translations for SentenceActivity; key500 is the sentence as the reader
-- cuts it (trimmed, at most 499 characters).
CREATE TABLE sentences (_id INTEGER PRIMARY KEY, key500 TEXT, translation TEXT);
INSERT INTO sentences (key500, translation) VALUES ('Tom lives in a small town.', 'Том живёт в маленьком городе.');
INSERT INTO sentences (key500, translation) VALUES ('He has a red house.', 'У него красный дом.');
INSERT INTO sentences (key500, translation) VALUES ('Tom has a dog.', 'У Тома есть собака.');
INSERT INTO sentences (key500, translation) VALUES ('Can I help you?', 'Чем могу помочь?');
