/*
 * Ordinal words for the numbers 1 to 4, with lookup by number through a map that each constant
 * fills when it is constructed.
 */
package br.com.alritor.tracker;

import android.util.SparseArray;

public enum Ordinal {
	
	FIRST(1, "primeiro"),
	SECOND(2, "segundo"),
	THIRD(3, "terceiro"),
	FOURTH(4, "quarto");
	
	private int number;
	private String word;
	
	private static SparseArray<Ordinal> words;
	
	/**
	 * Created lazily because the constants are built before other static initializers; an
	 * initializer on the field would run afterwards and erase the entries.
	 */
	private static void put(int number, Ordinal word) {
		if (words == null) {
			words = new SparseArray<Ordinal>();
		}
		words.put(number, word);
	}
	
	/**
	 * Returns null for any number outside 1 to 4.
	 */
	public static Ordinal getByNumber(int number) {
		return words.get(number);
	}
	
	// Each constant registers itself for lookup by number
	Ordinal(int number, String word) {
		this.number = number;
		this.word = word;
		put(number, this);
	}
	
	public int getNumber() {
		return number;
	}

	public String getWord() {
		return word;
	}

}
