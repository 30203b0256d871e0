/*
 * Describes one tag for registration: its kind, its name, the name of the class that implements
 * it, and three behaviour flags.
 */
package cytetro.lasso;

/**
 * Contains information about a Lasso tag.
 */
public final class LassoTagInfo
{
	public static final int TAG_TYPE_COMMAND = 1;
	public static final int TAG_TYPE_SUBSTITUTION = 2;

	/**
	 * Creates a new LassoTagInfo object.
	 */
	public LassoTagInfo(int tagType, String tagName, String className)
	{
		// Any type other than 1 or 2 is turned into TAG_TYPE_SUBSTITUTION, so 0 or 7 becomes 2.
		// Because the field is public, later direct assignments skip this check.
		if ((tagType != TAG_TYPE_COMMAND) && (tagType != TAG_TYPE_SUBSTITUTION))
			this.tagType = TAG_TYPE_SUBSTITUTION;
		else
			this.tagType = tagType;
		// The name and class name are stored as given, null included.
		this.tagName = tagName;
		this.className = className;
	}

	/**
	 * The setters only overwrite the public flags. These start as standalone, preparsed and not
	 * looping.
	 */
	public final void setIsParent(boolean isParent)
	{
		tagIsParent = isParent;
	}

	public final void setIsLooping(boolean isLooping)
	{
		isLoopingTag = isLooping;
	}

	public final void setPreParse(boolean preParse)
	{
		preParseTag = preParse;
	}

	/**
	  * The type of the tag: TAG_TYPE_COMMAND or TAG_TYPE_SUBSTITUTION.
	  */
	public int tagType;

	/**
	  * The name of the tag.
	  */
	public String tagName;

	/**
	  * The name of the Java class that implements the tag.
	  */
	public String className;

	/**
	  * Indicates whether a tag is a parent or is standalone.
	  */
	public boolean tagIsParent = false;

	/**
	  * Indicates whether a tag is preparsed.
	  */
	public boolean preParseTag = true;

	/**
	  * Indicates whether a tag is a looping tag.
	  */
	public boolean isLoopingTag = false;
}
