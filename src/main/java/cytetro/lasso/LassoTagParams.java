/*
 * Both constructors start every counter at 0 and debugging at false. All five values are public
 * fields, so the accessors and direct assignments read and write the same state.
 */
package cytetro.lasso;

/**
 * Stores information about the parameters passed to
 * the LassoSubstitutionTag.format() method.  This object holds information
 * about the current value, current repeating region,
 * current record and the debugging state.
 */
public final class LassoTagParams
{
	/**
	 * Create a tag paramters details.
	 */
	public LassoTagParams()
	{
		repeatNum = 0;
		relRecordNum = 0;
		recordNum = 0;
		valueNum = 0;
		debugging = false;
	}


	/**
	 * Create a copy of a tag paramters details.
	 */
	public LassoTagParams(LassoTagParams source)
	{
		repeatNum = 0;
		relRecordNum = 0;
		recordNum = 0;
		valueNum = 0;
		debugging = false;
		// Copies the four counters through the source's accessors and copies debugging directly.
		// nativeRef is not copied and stays 0, and later changes to either object do not affect
		// the other.
		recordNum = source.row();
		relRecordNum = source.relRow();
		repeatNum = source.repeat();
		valueNum = source.value();
		debugging = source.debugging;
	}


	/**
	 * Get the current row.
	 */
	public int row()
	{
		return recordNum;
	}


	/**
	 * Get the current row inside the repeating region.
	 */
	public int relRow()
	{
		return relRecordNum;
	}


	/**
	 * Returns which pass this is inside the current repeating region.
	 */
	public int repeat()
	{
		return repeatNum;
	}


	/**
	  * Returns which value inside a field this is.
	  */
	public int value()
	{
		return valueNum;
	}


	/**
	  * Returns whether this module is currently debugging.
	  */
	public boolean isDebugging()
	{
		return debugging;
	}

	public int recordNum;
	public int relRecordNum;
	public int repeatNum;
	public int valueNum;
	public boolean debugging;

	private int nativeRef;
}
