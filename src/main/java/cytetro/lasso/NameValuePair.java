/*
 * A mutable name, value and comparison operator. The operator defaults to 2 in the no-argument and
 * two-argument constructors.
 */
package cytetro.lasso;

public final class NameValuePair
{
	public NameValuePair()
	{
		// Starts with empty strings rather than null, so name() and value() are non-null until a
		// setter stores null.
		name = new String();
		value = new String();
		compOp = 2;
	}


	public NameValuePair(java.lang.String name, java.lang.String value)
	{
		this(name, value, 2);
	}


	public NameValuePair(java.lang.String name, java.lang.String value, int compOp)
	{
		this.name = name;
		this.value = value;
		// compOp is stored exactly as given here, while setCompOp first passes its argument
		// through LassoOperators.validRange.
		this.compOp = compOp;
	}


	public final java.lang.String name()
	{
		return name;
	}


	public final java.lang.String value()
	{
		return value;
	}


	public final void setName(java.lang.String name)
	{
		this.name = name;
	}


	public final void setValue(java.lang.String value)
	{
		this.value = value;
	}


    public final void setCompOp(int compOp)
    {
        this.compOp = LassoOperators.validRange(compOp);
    }


    public final int compOp()
    {
        return compOp;
    }


	protected java.lang.String name;
	protected java.lang.String value;
	protected int compOp;
	private int nativeRef;
}
