package cytetro.lasso;

import java.io.IOException;
import java.io.Writer;

/**
 * This is the base class for all parent tags. Any tag
 * which implements this class can format its child tags
 * through formatChildren().
 */

public abstract class LassoParentTag extends LassoSubstitutionTag
{
	/**
	 * default constructor for a empty instance
	 */

	protected LassoParentTag ()
	{} 

   	/**
	 * @param tag the tag to be constructed
	 * @param parent the parent tag
	 */

	public LassoParentTag (LassoTag tag ,LassoParentTag parent)
	{ 
		// The parent is handed to LassoSubstitutionTag.
		super(tag, parent);
	} 
   
	/**
	 * formatChildren in the native code
	 * @param out the Writer to write the output to
	 * @param headers an HTTP header for use by certain tags
	 * @param session for which parent tags are to be resolvable
	 * @param parentTag params passed into the tag
	 * @throws LassoFormattingException formatting is aborted
	 * @throws IOException was generated trying to write to the Writer
	 */
  
   	protected  native void formatChildren(Writer out, HTTPHeader headers, LassoSessionInfo session,
		LassoTagParams parentTag) throws LassoFormattingException, IOException;

   	/**
	 * Formats all of the child tags without a request HTTP header.
	 * @param out the Writer to write the output to
	 * @param session for which parent tags are to be resolvable
	 * @param parentTag params passed into the tag
	 * @throws LassoFormattingException formatting is aborted
	 * @throws IOException was generated trying to write to the Writer
	 */

	protected void formatChildren(Writer out, LassoSessionInfo session, LassoTagParams parentTag)
		throws LassoFormattingException, IOException
	{
	   // Passes a null header, so the native formatter must accept a null header.
	   formatChildren(out,null, session, parentTag);
   	}
}
