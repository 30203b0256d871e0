/*
 * A mutable double holder passed to calls such as LassoCall.typeGetDecimal. A float widens when
 * stored, and floatValue narrows it back to the nearest float.
 */
package com.cytetro.lassopro;

public class FloatValue
{
	public FloatValue()
	{
		value = 0;
	}


	public FloatValue(float value)
	{
		this.value = value;
	}


	public FloatValue(double value)
	{
		this.value = value;
	}


	public String toString()
	{
		return Double.toString(value);
	}


	public float floatValue()
 	{
		return (float)value;
	}


	public double doubleValue()
	{
		return value;
	}


	public void setFloat(float value)
	{
		setDouble(value);
	}


	public void setDouble(double value)
	{
		this.value = value;
	}


	private double value;
}
