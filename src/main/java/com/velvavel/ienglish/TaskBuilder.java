/*
 * Builds one exercise for a phrase from PhraseDatabase rows. The constructor chooses the task text
 * and then fills two arrays: chunks, one per phrase part in order for display, and fragments, the
 * shuffled options offered to the learner. In rule mode, parts whose rule matches get a correct
 * fragment plus distractors, collected in fragmentBuffer. In random mode, parts with a random
 * alternative are picked as fragments. desiredCount seeds every shuffle, so the same non-zero
 * value repeats the same order, and 0 gives a fresh order.
 */
package com.velvavel.ienglish;

import android.database.Cursor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public class TaskBuilder {
	public Fragment[] fragments;
	String text;
	Chunk[] chunks;
	PhraseDatabase database;
	/**
	 * All pickFragment calls for one builder share this buffer. It starts with 10 slots and grows
	 * when a phrase needs more.
	 */
	private Fragment[] fragmentBuffer = new Fragment[10];
	/**
	 * Number of used slots in fragmentBuffer; buildFragmentsFromRows copies exactly this many.
	 */
	int fragmentCount = 0;
	/**
	 * 1 for special rule ids, otherwise the phrase's multi value, and 0 when that value does not
	 * parse.
	 */
	int multi;
	
	public TaskBuilder(PhraseDatabase database, long themeId, long ruleId, long phraseId, String altText,
			boolean eliminateFreeDistractors, int level, boolean exampleMode, boolean randomMode, long desiredCount) {
		
		this.database = database;
		
		// Ordinary mode and level 1 use the phrase's own task_text, and other cases use the
		// alternative text. An empty result falls back to the theme's text, then to altText.
		if ((!eliminateFreeDistractors) || ((eliminateFreeDistractors) && (level == 1))) {
			text = database.getStringById("phrases", "task_text", phraseId);
		} else {
			text = database.getAltText(phraseId);
		}
		
		if (text.equals("")) {
			text = database.getStringById(database.themesTable, "task_text", themeId);
		}
		
		if (text.equals("")) {
			text = altText;
		}
		
		try {
			if (!TaskActivity.isSpecialId(ruleId)) {
				multi = Integer.parseInt(database.getStringById("phrases", "multi", phraseId));
			} else {
				multi = 1;
			}
		} catch (Exception e) {
			multi = 0;
		}
					
		// This also makes every shuffle unseeded, since shuffleFragments treats 0 as no seed.
		if (eliminateFreeDistractors) {
			desiredCount = 0;
		}
		
		if (!randomMode) {
			buildFragmentsFromRows(themeId, ruleId, phraseId, eliminateFreeDistractors, level, exampleMode, desiredCount);
		} else {
			buildRandomFragments(themeId, ruleId, phraseId, desiredCount);
		}
	}
	
	protected class Chunk {
		String text;
		String display;
		String typed;
		int selected;
		
		/**
		 * display drops the first *…* tag and every repeat of it. Example: "*past*went" gives
		 * display "went", while text keeps the tag.
		 */
		public Chunk(String chunkText, int flagSelected) {
			text = chunkText;
			
			int index1 = chunkText.indexOf('*');
			
			if (index1 >= 0) {
				int index2 = chunkText.indexOf('*', index1 + 1);
				
				String tagText = chunkText.substring(index1 + 1, index2);
				
				chunkText = chunkText.replace("*" + tagText + "*", "");				
			}
			
			display = chunkText;
			typed = "";
			selected = flagSelected;
		}
	}
	
	protected class Fragment {
		String text;
		int sign;
		
		public Fragment(String fragment, int sign) {
			text = fragment;
			this.sign = sign;
		}
	}
	
	/**
	 * Collects the correct fragment and up to numDistractors distractors for one part into
	 * fragmentBuffer, and returns the correct text, or "" when none is found. Rows with sign 1 are
	 * correct and rows with sign 0 are distractors; distractors are kept only when isCorrectRule
	 * is true.
	 */
	String pickFragment(long phraseId, int numDistractors,	boolean isCorrectRule, boolean eliminateFreeDistractors, int level, 
			boolean exampleMode, long desiredCount) {
		
		String correctFragment = "";
		Cursor rows;
		int distractors = 0;
		
		if (eliminateFreeDistractors) {
			rows = database.queryPhraseVariants(phraseId);
		} else {
			rows = database.getAlts(phraseId);
		}
		
		Fragment[] fragments = new Fragment[(isCorrectRule ? rows.getCount() : 1)];
		
		if (rows.moveToFirst()) {
			int i = 0;
			do {
				int sign = rows.getInt(rows.getColumnIndexOrThrow("sign"));
				
				if ((sign == 1) || ((sign == 0) && (isCorrectRule))) {											
					String fragmentText;
					
					// In elimination mode above level 1, the text comes from the alternative's
					// task text instead of its own text column.
					if ((!eliminateFreeDistractors) || ((eliminateFreeDistractors) && (level == 1))) {
						fragmentText = rows.getString(rows.getColumnIndexOrThrow("text"));
					} else {
						long altId = rows.getLong(rows.getColumnIndexOrThrow("_id"));
						fragmentText = database.getTaskTextByAlt(altId);						
					}
					
					fragments[i] = new Fragment(fragmentText, sign);
					
					i++;
					
					if (sign == 0) distractors++;
				}
			} while (rows.moveToNext());
		}
		
		rows.close();
		
		// The shuffle uses the caller's desiredCount; the parameter is reused as a target count
		// only after this.
		shuffleFragments(fragments, desiredCount);
		
		// Example: numDistractors 2 with 3 distractors found gives 3 picks.
		desiredCount = Math.min(distractors, numDistractors) + 1;
		int i = 0;
		int j = 0;
		boolean correctCreated = false;
		
		// take the correct fragment and enough distractors, keeping the last slot for the correct one
		while (i < desiredCount) {
			// A distractor is taken only while a slot other than the last is free, or once the
			// correct fragment is in. Example with target 3 and shuffled order D, D, D, C: the
			// first two D fill slots 0 and 1, the third D is skipped, and C fills the last slot.
			if (((!correctCreated) && (fragments[j].sign == 1)) || (fragments[j].sign == 0) && (correctCreated || i < desiredCount - 1)) {
				// Example: a full buffer of 10 grows to 20.
				if (fragmentCount == fragmentBuffer.length) fragmentBuffer = Arrays.copyOf(fragmentBuffer, fragmentCount + 10);
				fragmentBuffer[fragmentCount] = new Fragment(fragments[j].text, fragments[j].sign);
				
				if (fragmentBuffer[fragmentCount].sign == 1) {
					correctCreated = true;
					
					correctFragment = fragmentBuffer[fragmentCount].text;
				}
				
				i++;
				
				fragmentCount++;
			}
			
			j++;
		}
		
		return correctFragment;
	}
	
	String joinWithSpacing(long id, long desiredCount) {
		String fragmentText = database.getRandomAlternative(id, desiredCount);

		// A single punctuation mark joins the previous part with no space, and anything else gets
		// a leading space. Example: "," stays ",", and "cat" becomes " cat".
		String spacing = (((fragmentText.length() == 1) && ((fragmentText.equals(".")) || (fragmentText.equals(",")) || (fragmentText.equals(";")) || 
				(fragmentText.equals("?")) || (fragmentText.equals("!")) || (fragmentText.equals(":")))) ? "" : " ");
		
		return spacing + fragmentText;
	}
	
	void buildRandomFragments(long themeId, long ruleId, long phraseId, long desiredCount) {		
		int num, percent, level;		
		int altsCount = database.countLongAlts(phraseId);
		int qty = database.getCountForTheme(themeId);
		// The rating is scaled down for themes with fewer than 4 items. Example: rating 80 with 2
		// items gives 80 * 2 / 4 = 40, so num is 2.
		level = percent = database.getRating(themeId, 0, 0);
		
		if (qty < 4) {
			level = percent * qty / 4;
		}
		
		if (level > 90) {
			num = 5;
		} else if (level >= 75) {
			num = 4;
		} else if (level >= 50) {
			num = 3;
		} else {
			num = 2;
		}
		
		// The number of fragments never exceeds the phrase's count of long alternatives.
		num = Math.min(altsCount, num);
		
		Cursor rows = database.getPartsForPhrase(phraseId);
		chunks = new Chunk[rows.getCount()];
		
		IndexedFragment[] fragments = new IndexedFragment[rows.getCount()];
		int numFragments = 0;
		String fragmentText;
		
		if (rows.moveToFirst()) {
			do {
				if (rows != null) {
					long id = rows.getLong(rows.getColumnIndexOrThrow("_id"));

					fragmentText = joinWithSpacing(id, desiredCount);
					chunks[numFragments] = new Chunk(fragmentText, 0);
					// IndexedFragment keeps the chunk position, so the chosen chunk can still be
					// marked after shuffling.
					fragments[numFragments] = new IndexedFragment(this, fragmentText, numFragments);

					numFragments++;
				}
			} while (rows.moveToNext());
		}
		
		rows.close();
		
		shuffleFragments(fragments, desiredCount);
		
		int i = 0;
		int j = 0;
		
		this.fragments = new Fragment[num];
		
		while ((i < num) && (j < fragments.length)) {
			// Parts shorter than 2 characters after trimming, such as punctuation, are never
			// offered.
			if (fragments[j].text.trim().length() >= 2) {
				this.fragments[i] = new Fragment(fragments[j].text, 1);
				chunks[fragments[j].index].selected = 1;
				i++;				
			}

			j++;
		}		
	}
	
	void buildFragmentsFromRows(long themeId, long ruleId, long phraseId, boolean eliminateFreeDistractors, int level, 
			boolean exampleMode, long desiredCount) {
		int i, percent;
		
		Cursor rows = database.getPartsForPhrase(phraseId);
		chunks = new Chunk[rows.getCount()];
		int numFragments = 0;
		String fragmentText;

		if (rows.moveToFirst()) {
			do {
				if (rows != null) {
					long id = rows.getLong(rows.getColumnIndexOrThrow("_id"));
					
					boolean fragmentSelected = false;
					
					long partRuleId = rows.getLong(rows.getColumnIndexOrThrow("rul_id"));
					
					// Only parts of the task's rule become gaps; the other parts show a random
					// alternative.
					if (partRuleId == ruleId) {
						fragmentSelected = true;
						
						int numDistractors;
						
						if (exampleMode) {
							numDistractors = 0;
						} else {
							if (eliminateFreeDistractors) {
								numDistractors = 3;							
							} else if (this.multi == 1) {
								numDistractors = 1;
							} else {
								int qty = database.getCountForTheme(themeId);
								
								percent = database.getRating(themeId, 0, 0);
								
								// Example: rating 60 in a theme of 3 items gives 45, so there is 1
								// distractor unless expert mode is on.
								if (qty < 4) {
									percent = percent * qty / 4;
								}
								
								if ((percent >= 80) || (MainActivity.expertMode != 0)) {
									numDistractors = 3;
								} else {
									if (percent >= 50)
										numDistractors = 2;
									else
										numDistractors = 1;
								}
							}
						}
						
						fragmentText = pickFragment(id, numDistractors, (rows.getLong(rows.getColumnIndexOrThrow("rul_id")) == ruleId), 
								eliminateFreeDistractors, level, exampleMode, desiredCount);
					} else {
						fragmentText = "";
					}
					
					// An empty pick falls back to a random alternative for the part.
					if (fragmentText.equals("")) {
						fragmentText = joinWithSpacing(id, desiredCount);
					}
					
					chunks[numFragments] = new Chunk(fragmentText, (fragmentSelected ? 1 : 0));
					
					numFragments++;
				}
			} while (rows.moveToNext());
		}
		
		rows.close();
		
		// Only the used buffer slots are copied, and then they are shuffled.
		fragments = new Fragment[fragmentCount];

		for (i = 0; i < fragmentCount; i++) {
			fragments[i] = fragmentBuffer[i];
		}
		
		shuffleFragments(fragments, desiredCount);
	}
	
	void shuffleFragments(Fragment[] fragments, long desiredCount) {
		Random random;
		
		if (desiredCount == 0) {
			random = new Random();
		} else {
			random = new Random(desiredCount);
		}
		
		// Arrays.asList is backed by the array, so the shuffle reorders the caller's array in
		// place.
		Collections.shuffle(Arrays.asList(fragments), random);		
	}
}
