/*
 * Base for a tag whose text is written into the page. A subclass supplies format to write that
 * text and getLassoTagInfo to describe itself, and prepareAndFormat runs format through a buffered
 * writer. The Java-side constructors store the tag and an optional parent, mark the tag as owned
 * and set dataType to 1. The protected no-argument constructor leaves those fields at their Java
 * defaults: null, false and 0.
 */
package cytetro.lasso;

/**
  * A tag that is substituted text somewhere on a HTML page.
  */
public abstract class LassoSubstitutionTag implements LassoModule
{
	/**
	  * Contructor used by the native part of the API.
	  */
	protected LassoSubstitutionTag()
	{
	}


	/**
	  * Constructor used for the Java part of the API.
	  */
	public LassoSubstitutionTag(LassoTag tag, LassoParentTag parent)
	{
		this.parent = parent;
		this.tag = tag;
		ownsTag = true;
		dataType = 1;
	}


	/**
	  * Contructor used for the Java part of the API.
	  */
	public LassoSubstitutionTag(LassoTag tag)
	{
		// The parent is not set here, so getParent returns null for tags built with this
		// constructor.
		this.tag = tag;
		ownsTag = true;
		dataType = 1;
	}


	/**
	  * This function has to be overridded in the subclass.
	  * The expected behavior of the method should be generation of the string representation
	  * of this LassoModule into specified writer.
	  */
	public abstract void format(java.io.Writer output, HTTPHeader header, LassoSessionInfo info, LassoTagParams params) throws LassoFormattingException, java.io.IOException;


	/**
	  * Informs whether this tag is the owner of its reference to LassoTag.
	  * @param owns true, if this tag is the owner of its reference, false otherwise.
	  */
	public void setOwnsTag(boolean owns)
	{
		ownsTag = owns;
	}


	/**
	  * Get the parent tag of this substitution tag.
	  * @return The parent tag of this substitution tag.
	  */
	public LassoParentTag getParent()
	{
		return parent;
	}


	/**
	  * Get the tag of this substitution tag.
	  * @return The tag of this substitution tag.
	  */
	public LassoTag getTag()
	{
		return tag;
	}


	/**
	  * Get the return data type for this substitution tag.
	  * Defaults to 1.
	  * @return The data type of this substitution tag's output.
	  */
	public int getDataType()
	{
		// Returns 1 for tags built by the Java-side constructors and 0 for the no-argument
		// constructor, unless a subclass assigns the protected field itself.
		return dataType;
	}


	/**
	  * Applies the given encoding to the text of this substitution tag's output.
	  */
	public native String handleEncoding(int encoding, String text);


	/**
	  * You should overwrite this method to implement administrative functions of your module.
	  */
	public void doModuleAdmin(LassoSessionInfo info, java.io.Writer output, HTTPHeader header) throws java.io.IOException
	{
	}


	/**
	  * Returns the name of this tag.
	  */
	public String getModuleName()
	{
		// A new String is made on each call, so compare names with equals, not ==. Subclasses
		// override this to report their own name.
		return new String("NoModule");
	}

	/**
	  * Formats into a buffered writer and flushes it, also when formatting fails.
	  */
	protected void prepareAndFormat(java.io.Writer output, HTTPHeader header, LassoSessionInfo info, LassoTagParams params) throws LassoFormattingException, java.io.IOException
	{
		// Holds up to 1024 chars before passing them on to output. The wrapper is flushed but
		// never closed, so output stays open for the caller.
		java.io.BufferedWriter writer = new java.io.BufferedWriter(output, 1024);
		try
        {
			format(writer, header, info, params);
        }
        catch (LassoFormattingException ex)
        {
            // Text that format wrote before it failed is still pushed to output. An error from
            // this flush is dropped, so the caller sees the formatting exception.
            try {
                writer.flush();
            }
            catch (java.io.IOException exx) {}
            throw ex;
        }
        catch (java.io.IOException ex)
        {
            // An I/O failure is rethrown without a flush, so text still held in the buffer does
            // not reach output.
            throw ex;
        }
        // Delivers the rest of the buffer after a normal format. An IOException from this
        // flush is passed to the caller.
        writer.flush();
    }

	public abstract LassoTagInfo[] getLassoTagInfo();

	/**
	 * These are protected, so subclasses can read or replace them directly, and the getters return
	 * them as they are.
	 */
	protected LassoParentTag parent;
	protected LassoTag tag;

	private boolean ownsTag;

	private int nativeRef;
	protected int dataType;
}
