-- dictionary.db: the general English-Russian dictionary. word is stored in lower case;
-- main_form names the base form to look up next (lives -> live).
CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT, translation TEXT, transcription TEXT, main_form TEXT);
INSERT INTO words (word, translation, transcription, main_form) VALUES ('live', 'жить', 'lɪv', '');
INSERT INTO words (word, translation, transcription, main_form) VALUES ('lives', 'живёт', 'lɪvz', 'live');
INSERT INTO words (word, translation, transcription, main_form) VALUES ('small', 'маленький', 'smɔːl', '');
INSERT INTO words (word, translation, transcription, main_form) VALUES ('town', 'город', 'taʊn', '');
INSERT INTO words (word, translation, transcription, main_form) VALUES ('house', 'дом', 'haʊs', '');
INSERT INTO words (word, translation, transcription, main_form) VALUES ('bread', 'хлеб', 'bred', '');
INSERT INTO words (word, translation, transcription, main_form) VALUES ('dog', 'собака', 'dɒg', '');
INSERT INTO words (word, translation, transcription, main_form) VALUES ('milk', 'молоко', 'mɪlk', '');
INSERT INTO words (word, translation, transcription, main_form) VALUES ('morning', 'утро', 'ˈmɔːnɪŋ', '');
INSERT INTO words (word, translation, transcription, main_form) VALUES ('shop', 'магазин', 'ʃɒp', '');
INSERT INTO words (word, translation, transcription, main_form) VALUES ('tea', 'чай', 'tiː', '');
INSERT INTO words (word, translation, transcription, main_form) VALUES ('help', 'помогать, помощь', 'help', '');
