package cytetro.lasso;

// Throw this exception from your substitution tag classes while formatting text
// into a Writer in order to abort the process immediately. Valid code values are
// LOOP_ABORTED or FORMATTING_ABORTED; any other code is treated as FORMATTING_ABORTED.

public final class LassoFormattingException extends Exception {
	/**
	 * FORMATTING_ABORTED is 0 and LOOP_ABORTED is -1.
	 */
	public static final int FORMATTING_ABORTED = 0;
	public static final int LOOP_ABORTED = -1;

	private int resultCode;
	private int nativeRef; 

	/**
	 * Any code other than LOOP_ABORTED is stored as FORMATTING_ABORTED, so getExceptionCode only
	 * ever returns those two values.
	 */
	public LassoFormattingException (int code) {
	   if (code == LOOP_ABORTED) {
		   resultCode = code;	   
	   } else {
		   resultCode = FORMATTING_ABORTED;
	   }
	}

	public final int getExceptionCode() {
		return resultCode;
	}
}
