package com.htc.album.widget;

import com.htc.album.AlbumCollection;
import com.htc.album.onlineItem.CacheUser;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The fast-scroll index of a sorted list (collections or friends): one section per letter of the
 * alphabet; a section starts at the first item, after the smart collections (camera shots,
 * favourites ...), whose name starts with that letter or a later one.
 */
public class AlphabetIndexer {
	private final List<?> mItems;
	private final String[] mSmartCollections;
	private final String[] mSections;

	public AlphabetIndexer(List<AlbumCollection> collections, String alphabet, String[] smartCollections) {
		mItems = collections;
		mSmartCollections = smartCollections == null ? new String[0] : smartCollections;
		mSections = sections(alphabet);
	}

	public AlphabetIndexer(CacheUser[] friends, String alphabet) {
		mItems = Arrays.asList(friends);
		mSmartCollections = new String[0];
		mSections = sections(alphabet);
	}

	private static String[] sections(String alphabet) {
		String a = alphabet == null ? "" : alphabet;
		String[] sections = new String[a.length()];
		for (int i = 0; i < sections.length; i++) {
			sections[i] = String.valueOf(a.charAt(i));
		}
		return sections;
	}

	public Object[] getSections() {
		return mSections;
	}

	/** The position the section starts at; the count of items when no name comes that late. */
	public int indexOf(int section) {
		int count = mItems.size();
		if (section < 0) return 0;
		if (section >= mSections.length) return count;
		String letter = mSections[section].toUpperCase(Locale.ROOT);
		for (int i = 0; i < count; i++) {
			String name = nameOf(mItems.get(i));
			if (name == null || name.length() == 0 || isSmart(name)) continue;
			if (name.substring(0, 1).toUpperCase(Locale.ROOT).compareTo(letter) >= 0) return i;
		}
		return count;
	}

	private static String nameOf(Object item) {
		if (item instanceof AlbumCollection) return ((AlbumCollection) item).getName();
		if (item instanceof CacheUser) return ((CacheUser) item).getName();
		return null;
	}

	private boolean isSmart(String name) {
		for (String smart : mSmartCollections) {
			if (name.equals(smart)) return true;
		}
		return false;
	}
}
