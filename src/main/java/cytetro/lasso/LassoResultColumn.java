package cytetro.lasso;

import java.util.Enumeration;
import java.util.Vector;

/**
 * LassoResultColumn
 * Represents a result column with its values, related columns and repeats.
 */ 

 public class LassoResultColumn
{
	/**
	 * Each Vector is created in init, so none of them is ever null.
	 */
	private Vector relatedColumns,  valueList, repeats;

	public LassoResultColumn ( )
	{
		// All three vectors must exist before any accessor is called.
		init();
	}

	public LassoResultColumn (String value)
	{
		init ();
		// Starts the column with a single value.
		valueList.addElement(value);
	}
	
	/*
	 * returns the number of related columns
	 */
	
	public int getNumRelatedColumns()
	{
	   return relatedColumns.size();
	}

	/**
	 * returns the number of values currently in this object
	 */
	
	public int getNumValues()
	{
	   return valueList.size();
	}

	/**
	 * returns the number of repeats associated with this object
	 */
	
	public int getNumRepeats()
	{
	   return repeats.size();
	}

	/**
	 * returns the nth related column
	 */
	
	public LassoResultColumn getNthRelatedColumn(int nth)
	{
	   // Out-of-range indexes throw ArrayIndexOutOfBoundsException, and the element is cast
	   // without a check.
	   return (LassoResultColumn) relatedColumns.elementAt(nth);
	}

	/*
	 * returns the nth value of this column
	 */
	
	public String getNthValue(int nth)
	{
	   return (String) valueList.elementAt(nth);
	}

	/**
	 * returns the nth repeat of this column
	 */
	
	public LassoResultColumn getNthRepeat(int rep)
	{
	   return (LassoResultColumn) repeats.elementAt(rep);
	}
	
	/**
		Adds a related column
	*/

	public void addRelatedColumn(LassoResultColumn newValue)
	{
	   relatedColumns.addElement(newValue);
	}

	   /*
		adds another repeat block to this column.
	   */

	public void addRepeat(LassoResultColumn newCol)
	{
	   repeats.addElement(newCol);
	}

	   /*
		adds a new value to the value list
	   */
	
	public void addValue(String val)
	{
	   valueList.addElement(val);
	}

	/*
	 * the value vector for this column
	 * @return vector of strings
	 */
	
	public Vector getValues()
	{
	   // Returns the live Vector, so changes made by the caller show up in this column.
	   return valueList;
	}
	
	/**
	 Checks to see if the value occurs in the values of this column or,
	 when relatedIndex is not negative, of the related column at that index.
	*/
	 
	public boolean containsListValue(String value, int relatedIndex)
	{
	   Enumeration e;
	   LassoResultColumn column = this;

	   // A negative index means this column's own values. An index past the end returns false
	   // rather than throwing.
	   if (relatedIndex > -1) {
		   if (relatedIndex >= this.relatedColumns.size()) return false;
		   column = this.getNthRelatedColumn(relatedIndex);
	   }
   
  	  for (e = column.getValues().elements(); e.hasMoreElements(); ) {
  	  	// equals is called on each element, so a null element throws NullPointerException. Passing
  	  	// a null value returns false.
  	  	if (((String)e.nextElement()).equals(value)) return true;
  	  }

	   return false;
	}

	private void init()
	{
		relatedColumns = new Vector ();
		repeats = new Vector ();
		valueList = new Vector ();
	}
}
