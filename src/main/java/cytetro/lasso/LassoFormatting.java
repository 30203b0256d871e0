package cytetro.lasso;

/**
 * interface to native methods for formatting lasso data
 */

public class LassoFormatting {
	/**
	 * This is a static class so don't allow this to be created
	 */

	private LassoFormatting() {
	} 
	
	/**
	 * formats a buffer containing lasso source
	 *
	 * @param session info to lasso invironment
	 * @param source buffer to format
	 * @param header http header for response
	 * @param linebreak line break string
	 * @param parentTag params for request
	 * @return result code of the formatting
	 */
	
	native static public int formatBuffer(LassoSessionInfo session,StringBuffer source,
		HTTPHeader header,String linebreak,LassoTagParams parentTag);

	/**
	 * formats the file at path for lasso lamguage tags and converts it
	 * to final output
	 *
	 * @param path name of input file
	 * @param session info to lasso invironment
	 * @param out is the output for formatting
	 * @param header http header for response
	 * @param parentTag params for request
	 * @return result code of the formatting
	 */
	
	native static public int formatPage(String path,LassoSessionInfo session,StringBuffer out,
		HTTPHeader header,LassoTagParams parentTag);		
}
