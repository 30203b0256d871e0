/*
 * Sort direction codes start at 1, so a value of 0 matches none of them.
 */
package cytetro.lasso;

public final class LassoSortOrder
{
	public static final int ORDER_DESCENDING = 1;
	public static final int ORDER_ASCENDING = 2;
	public static final int ORDER_CUSTOM = 3;
}
