/*
 * A parent tag that does nothing on the Java side: it has an empty module name, no output and no
 * admin work, and it returns no tag info. Only getParent is handled natively.
 */
package cytetro.lasso;

class LassoStepParentTag extends cytetro.lasso.LassoParentTag
{

	public String getModuleName()
	{
		return "";
	}

	public native cytetro.lasso.LassoParentTag getParent();

	public void format(java.io.Writer output, cytetro.lasso.HTTPHeader header, cytetro.lasso.LassoSessionInfo info, cytetro.lasso.LassoTagParams params) throws cytetro.lasso.LassoFormattingException, java.io.IOException
	{
	}

	public void doModuleAdmin(cytetro.lasso.LassoSessionInfo info, java.io.Writer output, cytetro.lasso.HTTPHeader header)
	{
	}

	public cytetro.lasso.LassoTagInfo[] getLassoTagInfo()
	{
	   // Callers must allow for null here, because no tag info array is built.
	   return null;
	}
}
