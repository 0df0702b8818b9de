-- samples2.db: sample sentences of words, keyed by the phrase id of words.db (1..12) or user_words.db (from 1001),
-- apart from the grammar.db phrase ids (201..208), which have no samples.
CREATE TABLE samples (_id INTEGER PRIMARY KEY, phr_id INTEGER, sample_text TEXT, sample_translation TEXT);
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (1, 'I eat an apple every day.', 'Я ем яблоко каждый день.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (2, 'We buy bread in the morning.', 'Мы покупаем хлеб утром.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (3, 'The cat drinks milk.', 'Кошка пьёт молоко.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (4, 'Mice like cheese.', 'Мыши любят сыр.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (5, 'My cat is asleep.', 'Моя кошка спит.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (6, 'The dog barks at night.', 'Собака лает ночью.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (7, 'He rides a horse.', 'Он ездит на лошади.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (8, 'A bird sings in the tree.', 'Птица поёт на дереве.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (9, 'She has a red bag.', 'У неё красная сумка.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (10, 'The grass is green.', 'Трава зелёная.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (11, 'The sky is blue.', 'Небо синее.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (12, 'Snow is white.', 'Снег белый.');
