/*
 * Integer codes for search field operators, numbered 1 through 14, plus two aliases and a method
 * that maps out-of-range codes to a default.
 */
package cytetro.lasso;

/**
 * This class is provided to allow modules to how to interpret the
 * integers returned from [Search] fields.
 */


public final class LassoOperators{
	public static final int OP_CONTAINS             =  1 ;
	public static final int OP_BEGINS_WITH          =  2 ;
	public static final int OP_ENDS_WITH            =  3 ;
	public static final int OP_EQUALS               =  4 ;
	public static final int OP_NOT_CONTAINS         =  5 ;
	public static final int OP_NOT_BEGINS_WITH      =  6 ;
	public static final int OP_NOT_ENDS_WITH        =  7 ;
	public static final int OP_NOT_EQUALS           =  8 ;
	public static final int OP_AND                  =  9 ;
	public static final int OP_OR                   = 10 ;
	public static final int OP_GREATER_THAN         = 11 ;
	public static final int OP_GREATER_THAN_EQUALS  = 12 ;
 	public static final int OP_LESS_THAN            = 13 ;
	public static final int OP_LESS_THAN_EQUALS     = 14 ;  
	/**
	 * Has the value 8, the same as OP_NOT_EQUALS, so the two codes cannot be told apart.
	 */
	public static final int OP_NOT                  =  8;

	/**
	 * Has the same value as OP_BEGINS_WITH.
	 */
	public static final int OP_DEFAULT              =  2;

	/**
	 * Codes below 1 or above 14 become OP_DEFAULT, so 0 or 15 returns 2, while 11 is returned
	 * unchanged.
	 */
	public static int validRange(int op) {
		if (op < LassoOperators.OP_CONTAINS ||  op > LassoOperators.OP_LESS_THAN_EQUALS) {
			return LassoOperators.OP_DEFAULT;
		} else {
			return op;
		}
	}


}
