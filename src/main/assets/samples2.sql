-- samples2.db: sample sentences of words, keyed by the phrase id of words.db (501..512) or user_words.db (from 1001),
-- apart from the grammar.db phrase ids, which have no samples.
CREATE TABLE samples (_id INTEGER PRIMARY KEY, phr_id INTEGER, sample_text TEXT, sample_translation TEXT);
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (501, 'I eat an apple every day.', 'Я ем яблоко каждый день.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (502, 'We buy bread in the morning.', 'Мы покупаем хлеб утром.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (503, 'The cat drinks milk.', 'Кошка пьёт молоко.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (504, 'Mice like cheese.', 'Мыши любят сыр.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (505, 'My cat is asleep.', 'Моя кошка спит.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (506, 'The dog barks at night.', 'Собака лает ночью.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (507, 'He rides a horse.', 'Он ездит на лошади.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (508, 'A bird sings in the tree.', 'Птица поёт на дереве.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (509, 'She has a red bag.', 'У неё красная сумка.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (510, 'The grass is green.', 'Трава зелёная.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (511, 'The sky is blue.', 'Небо синее.');
INSERT INTO samples (phr_id, sample_text, sample_translation) VALUES (512, 'Snow is white.', 'Снег белый.');
