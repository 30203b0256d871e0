/*
 * A mutable long holder that extends Number, passed to LassoCall methods for counts, sizes and
 * integer results. Every setter widens to long, and each xxxValue narrows by a plain cast.
 */
package com.cytetro.lassopro;

public class IntValue extends Number
{
	public IntValue()
	{
		value = 0;
	}


	public IntValue(int value)
	{
		this.value = value;
	}


	public IntValue(long value)
	{
		this.value = value;
	}


	public String toString()
	{
		// Prints the full long, whatever narrower setter stored it.
		return Long.toString(value);
	}


	public void setByte(byte value)
	{
		setLong(value);
	}


	public void setShort(short value)
	{
		setLong(value);
	}


	public void setInt(int value)
	{
		setLong(value);
	}


	public void setLong(long value)
	{
		this.value = value;
	}


	/**
	 * Converts the current value to a boolean.
	 */
	public boolean booleanValue()
	{
		// Tests only the low byte, so 1 gives true while 256 gives false, because (byte)256 is 0.
		return (((byte)value) != 0);
	}


	/**
	 * Converts the current value to a byte.
	 */
	public byte byteValue()
	{
		// Keeps only the low eight bits, so 300 becomes 44.
		return (byte)value;
	}


	/**
	 * Converts the current value to a short.
	 */
	public short shortValue()
	{
		return (short)value;
	}


	/**
	 * Converts the current value to a integer.
	 */
	public int intValue()
	{
		// Drops the upper 32 bits, so 4294967301 (2^32 + 5) becomes 5.
		return (int)value;
	}


	/**
	 * Converts the current value to a long.
	 */
	public long longValue()
	{
		return value;
	}


	/**
	 * Converts the current value to a float.
	 */
	public float floatValue()
 	{
		// Widening to float can lose precision once the value needs more than 24 bits.
		return value;
	}


	/**
	 * Converts the current value to a double.
	 */
	public double doubleValue()
	{
		return value;
	}


	/**
	  * Converts the value to a four character DescType string.
	  */
	public String toDescType()
	{
		// The long is first cut to its low 32 bits, then split into four chars.
		return IntToFourCharString((int)value);
	}


	/**
	  * Converts an int's value to a four character string.
	  */
	public static String IntToFourCharString(int val)
	{
		char[] four = new char[4];
		// Takes the int's four bytes from high to low, one char each; for example, 0x01020304
		// gives chars with codes 1, 2, 3 and 4.
		four[0] = (char)((val & 0xff000000) >>> 24);
		four[1] = (char)((val & 0x00ff0000) >> 16);
		four[2] = (char)((val & 0x0000ff00) >> 8);
		four[3] = (char)(val & 0x000000ff);
		return new String(four);
	}


	private long value;
}
