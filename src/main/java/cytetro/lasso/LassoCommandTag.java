package cytetro.lasso;

import java.io.IOException;
import java.io.Writer;

/**
 * This is the base class for any [Command] tags provided natively.
 * Subclasses receive each parameter of the tag through handleInput().
 */

public abstract class LassoCommandTag implements LassoModule {

	/**
	 * Handle filled in by native code. Java code here never reads or writes it, so keep the field
	 * and its type as they are.
	 */
	private int nativeRef;

	/**
	 *  Called with each parameter name and value passed to the tag.
	 *  You implement this method to execute whatever code is necessary
	 *  for the tag.
	 */
	
	public abstract void handleInput(LassoSessionInfo session, String parameterName, String parameterValue);
	
	/**
	 * The purpose of this method is to provide a configurable admin
	 * interface for the module
	 */

	public void doModuleAdmin(LassoSessionInfo session, Writer out, HTTPHeader  responseHeaders) throws IOException  
	{};
	
	/**
	 * Used by the front end to display a name to the user for module/tag identification
	 */

	public String getModuleName()
	{ return "NoModule";}
		
	/**
	 * Returns a  LassoTagInfo array which contains the tags found
	 * in this module
	 */
	
	public abstract LassoTagInfo[] getLassoTagInfo();
}
