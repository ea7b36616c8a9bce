package com.htc.photoenhancer.utility.exif;

/**
 * A class for indicating EXIF rational type.
 */
public class Rational {
	private final long mNumerator;
	private final long mDenominator;

	/**
	 * Values are stored as given. A zero denominator is not checked.
	 */
	public Rational(long nominator, long denominator) {
		mNumerator = nominator;
		mDenominator = denominator;
	}

	/**
	 * Gets the numerator of the rational.
	 */
	public long getNumerator() {
		return mNumerator;
	}

	/**
	 * Gets the denominator of the rational.
	 */
	public long getDenominator() {
		return mDenominator;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Rational)) {
			return false;
		}

		Rational data = (Rational) obj;

		// Compares the raw fields, so 1/2 and 2/4 are not equal.
		return (mNumerator == data.mNumerator && mDenominator == data.mDenominator);
	}

	@Override
	public String toString() {
		// Printed unreduced, e.g. "2/4".
		return mNumerator + "/" + mDenominator;
	}
}
