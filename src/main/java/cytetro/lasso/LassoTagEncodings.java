/*
 * Fixed codes from 0 to 8. The first seven encode and the last two decode, and nothing here checks
 * a value, so callers compare the int they get against these constants.
 */
package cytetro.lasso;

/**
  * Lists the encoding values used by the getEncoding call in LassoTag to identify
  * encoding options for the data value of a LassoTag.
  */
public final class LassoTagEncodings
{
	public static final int ENCODE_NONE = 0;
	public static final int ENCODE_URL = 1;
	public static final int ENCODE_RAW = 2;
	public static final int ENCODE_SMART = 3;
	public static final int ENCODE_BREAK = 4;
	public static final int ENCODE_DEFAULT = 5;
	public static final int ENCODE_UTF = 6;
	public static final int DECODE_UTF = 7;
	public static final int DECODE_URL = 8;
}
