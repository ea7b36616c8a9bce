package com.htc.zero;

import android.content.ComponentName;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Contract of the Zoe shoebox: the rank provider that scores media for highlights, and the
 * service that takes user weights.
 */
public final class Shoebox {
	public static final String AUTHORITY = "com.htc.zero.shoebox";

	private Shoebox() {
	}

	public static final class Rank {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/rank");

		private Rank() {
		}

		public static Builder rankUri() {
			return new Builder();
		}

		/** Builds a rank query: the collection, optional seed media ids, and highlights only. */
		public static final class Builder {
			private final Uri.Builder mBuilder = CONTENT_URI.buildUpon();

			public Builder withCollection(String collectionType, String collectionId) {
				mBuilder.appendPath("collection").appendPath(collectionType).appendPath(collectionId);
				return this;
			}

			public Builder withSeed(Long[] seeds) {
				mBuilder.appendQueryParameter("seed", TextUtils.join(",", seeds));
				return this;
			}

			public Builder highlightOnly() {
				mBuilder.appendQueryParameter("highlight", "true");
				return this;
			}

			public Uri build() {
				return mBuilder.build();
			}
		}
	}

	public static final class Intents {
		public static final ComponentName ACTION_SUBMIT_COMPONENT =
				new ComponentName("com.htc.zero", "com.htc.zero.shoebox.SubmitService");

		private Intents() {
		}
	}
}
