/*
 * Static helpers; the private constructor means no instances are made. debugMessage wraps text in
 * red HTML, fullyQualify resolves a relative file name against the directory of a path read from
 * the session, and findFile is native.
 */
package cytetro.lasso;

public class LassoUtilities
{
	private LassoUtilities()
	{
	}


    public static String debugMessage(String moduleName, String debugMessage)
	{
		StringBuffer buffer = new StringBuffer();
		// Neither argument is escaped, and a null argument shows up as the text null. For example,
		// ("Mod", "oops") gives <font color="#FF0000">[Mod: oops]</font>.
		buffer.append("<font color=\"#FF0000\">[");
		buffer.append(moduleName);
		buffer.append(": ");
		buffer.append(debugMessage);
		buffer.append("]</font>");
		return buffer.toString();
	}


	public static String NOT_ENOUGH_PARAMETERS = "Not enough parameters.";


    public static String fullyQualify(LassoSessionInfo info, String filename)
	{
		// An empty name, a name starting with '/', or the literal [nohtml] is returned unchanged.
		// A null filename throws NullPointerException.
		if ((filename.length() > 0) && (filename.charAt(0) != '/') && !filename.equals("[nohtml]"))
		{
			// Path must be qualified
			// Get the path of the parent file
			String path = info.inputParams().getNamedParam(LassoRequestParams.LassoName);
			int offset = path.lastIndexOf('/');
			// If the session path has no '/', the filename is returned unchanged.
			if (offset != -1)
			{
				// Get the full path
				StringBuffer buffer = new StringBuffer(offset + filename.length());
				// For "/a/b.lasso" and "c.inc", offset is 2 and "/a/" is copied, giving
				// "/a/c.inc". For "/b.lasso", offset is 0, only "/" is kept, and the result is
				// "/c.inc".
				if (offset == 0)
					buffer.append(path.charAt(offset));
				else
					buffer.append(path.toCharArray(), 0, offset + 1);
				buffer.append(filename);
				return buffer.toString();
			}
		}
		return filename;
	}


    /**
     * Finds the file with the given name.
     */
    public static native java.io.File findFile(String filename, LassoSessionInfo info)
    		throws java.io.FileNotFoundException;
}
