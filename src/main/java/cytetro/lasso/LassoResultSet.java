/*
 * Every method here is native, and the private constructor keeps any other Java class from
 * creating instances.
 */
package cytetro.lasso;

public class LassoResultSet {

	private int nativeRef;
	
	public native int getNumColumns();
	
	public native int getNumRows();
	public native void reset();
	
	public native LassoResultColumn getNthColumn(int row, int nth);
	public native LassoResultColumn[] getColumns(int row);
	
	public native void addColumn(int nth, LassoResultColumn col);
	
	public native void addField(int nth, String val);

	public native void addRow(int nth, String [] val);

	/**
	 * Finalization is also done natively.
	 */
	protected native void finalize() throws Throwable;

	private LassoResultSet() {}
	
}
