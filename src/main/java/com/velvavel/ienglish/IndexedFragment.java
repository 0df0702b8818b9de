package com.velvavel.ienglish;

// Fragment that remembers the position of its chunk in the phrase
class IndexedFragment extends TaskBuilder.Fragment {
	/**
	 * Position of the source chunk in TaskBuilder.chunks.
	 */
	int index;
	final TaskBuilder owner;
	
	public IndexedFragment(TaskBuilder owner, String fragment, int index) {
		// Fragment is an inner class, so it needs an enclosing TaskBuilder instance.
		owner.super(fragment, 0);
		this.owner = owner;
		this.index = index;
	}
}
