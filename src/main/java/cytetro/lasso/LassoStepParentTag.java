/*
 * A parent tag that does nothing on the Java side: it has an empty module name, no output and no
 * admin work, and it returns no tag info. Only getParent is handled natively.
 */
package cytetro.lasso;

class LassoStepParentTag extends LassoParentTag
{

	public String getModuleName()
	{
		return "";
	}

	public native LassoParentTag getParent();

	public void format(java.io.Writer output, HTTPHeader header, LassoSessionInfo info, LassoTagParams params) throws LassoFormattingException, java.io.IOException
	{
	}

	public void doModuleAdmin(LassoSessionInfo info, java.io.Writer output, HTTPHeader header)
	{
	}

	public LassoTagInfo[] getLassoTagInfo()
	{
	   // Callers must allow for null here, because no tag info array is built.
	   return null;
	}
}
