/*
 * A Writer that passes every character run to native writePrivate. flush and close do nothing, and
 * the other Writer write methods reach it through write(char[], int, int).
 */
package cytetro.lasso;

class LassoWriter extends java.io.Writer
{
	public void close() throws java.io.IOException
	{
	}


	public void flush() throws java.io.IOException
	{
	}


	public void write(char[] cbuf, int off, int len) throws java.io.IOException
	{
		writePrivate(cbuf, off, len);
	}


	private native void writePrivate(char[] cbuf, int off, int len) throws java.io.IOException;

/* private */

	private int nativeRef;
}
