/*
 * Action codes 0 to 11 as plain ints, so nothing here rejects a value. NULL_ACTION is 0, which is
 * also the default of an unset int field.
 */
package cytetro.lasso;

/**
 * Web action codes.
 */
public class LassoWebActions
{
	public static final int NULL_ACTION = 0x0000;
	public static final int SEARCH_ACTION = 0x0001;
	public static final int GET_ALL_ACTION = 0x0002;
	public static final int ADD_ACTION = 0x0003;
	public static final int UPDATE_ACTION = 0x0004;
	public static final int DELETE_ACTION = 0x0005;
	public static final int SHOW_ACTION = 0x0006;
	public static final int DUPLICATE_ACTION = 0x0007;
	public static final int SCRIPTS_ACTION = 0x0008;
	public static final int IMAGE_ACTION = 0x0009;
	public static final int MODULE_ADMIN_ACTION = 0x000a;
	public static final int SQL_ACTION = 0x000b;
}
