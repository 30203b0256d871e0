/*
 * A mutable name, value and comparison operator. The operator defaults to OP_DEFAULT in the
 * no-argument and two-argument constructors.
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
		compOp = LassoOperators.OP_DEFAULT;
	}


	public NameValuePair(String name, String value)
	{
		this(name, value, LassoOperators.OP_DEFAULT);
	}


	public NameValuePair(String name, String value, int compOp)
	{
		this.name = name;
		this.value = value;
		// compOp is stored exactly as given here, while setCompOp first passes its argument
		// through LassoOperators.validRange.
		this.compOp = compOp;
	}


	public final String name()
	{
		return name;
	}


	public final String value()
	{
		return value;
	}


	public final void setName(String name)
	{
		this.name = name;
	}


	public final void setValue(String value)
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


	protected String name;
	protected String value;
	protected int compOp;
	private int nativeRef;
}
