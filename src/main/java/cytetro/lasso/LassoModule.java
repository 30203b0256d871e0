package cytetro.lasso;

import java.io.IOException;
import java.io.Writer;

/**
 * Common interface of Lasso modules such as command tags and data sources.
 */

public interface LassoModule {

	// Return a basic name for the module. This name is used
	// to present information to the user.
	
	public String getModuleName();

	// Creates a module adminstration screen for presentation to
	// the user, written to the given Writer.

	public void doModuleAdmin(LassoSessionInfo session, Writer out, HTTPHeader hr) throws IOException; 

	// Returns the tags provided by this module.

	public LassoTagInfo[] getLassoTagInfo();
}
