/*
 * Holds one call-log row. Equality and hashing use only the number, so hash-based collections
 * treat entries with the same number as equal.
 */
package com.android.MiEasyMode.EDial;

public class CalllogSource {
	public String name;
	public String number;
	public int count;
	public String date;
	public String type;
	public String locator;
	
	@Override
	public boolean equals(Object o) {
		CalllogSource other = (CalllogSource) o;
		if (this.number.equals(other.number))
			return true;
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return number.hashCode();
	}
}
