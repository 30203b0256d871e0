/*
 * A mutable name, data and type triple used as the text holder for LassoCall results. Constructors
 * that take data pick TYPE_NULL when data is null and TYPE_CHAR otherwise. Each setter returns the
 * previous value.
 */
package com.cytetro.lassopro;

public class LassoValue
{
	public LassoValue()
	{
		name = null;
		data = null;
		type = TYPE_NULL;
	}


	public LassoValue(String name, String data)
	{
		// ("a", null) gets TYPE_NULL, while ("a", "") gets TYPE_CHAR, because only null counts as
		// empty.
		this(name, data, (data == null) ? TYPE_NULL : TYPE_CHAR);
	}


	public LassoValue(String name, String data, int type)
	{
		this.name = name;
		this.data = data;
		this.type = type;
	}


	public LassoValue(String data)
	{
		this(null, data, (data == null) ? TYPE_NULL : TYPE_CHAR);
	}


	/**
	 * Any int is accepted as the type, and name and data are left null.
	 */
	public LassoValue(int type)
	{
		name = null;
		data = null;
		this.type = type;
	}


	public String name()
	{
		return name;
	}


	public String data()
	{
		return data;
	}


	public int type()
	{
		return type;
	}


	public String setName(String name)
	{
		// Returns the old name so a caller can put it back later.
		String temp = this.name;
		this.name = name;
		return temp;
	}


	public String setData(String data)
	{
		// type is left as it was, so setting data to null after TYPE_CHAR keeps TYPE_CHAR.
		String temp = this.data;
		this.data = data;
		return temp;
	}


	public int setType(int type)
	{
		int temp = this.type;
		this.type = type;
		return temp;
	}


	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		// Nulls print as <null>, so a null name with data "x" gives <null>=x. The type is not
		// included.
		buffer.append((name == null) ? "<null>" : name);
		buffer.append('=');
		buffer.append((data == null) ? "<null>" : data);
		return buffer.toString();
	}


	private String name;
	private int nameSize;
	private String data;
	private int dataSize;
	private int type;


	/**
	 * Four-character codes packed into an int, which IntValue.IntToFourCharString turns back into
	 * their characters.
	 */
	public static final int TYPE_CHAR = 0x54455854; // 'TEXT'
	public static final int TYPE_NULL = 0x6e756c6c; // 'null'
	public static final int TYPE_INT = 0x6c6f6e67; // 'long'
	public static final int TYPE_BOOLEAN = 0x626f6f6c; // 'bool'
	public static final int TYPE_PICT = 0x50494354; // 'PICT'
	public static final int TYPE_BLOB = 0x626c6f62; // 'blob'
	public static final int TYPE_DECIMAL = 0x646f7562; // 'doub'
	public static final int TYPE_DATETIME = 0x44617465; // 'Date'
	public static final int TYPE_OBJECT = 0x4f424a5f; // 'OBJ_'
	public static final int TYPE_ARRAY = 0x61727279; // 'arry'
	public static final int TYPE_MAP = 0x6d61705f; // 'map_'
	public static final int TYPE_CODE = 0x636f6465; // 'code'
	public static final int TYPE_REFERENCE = 0x7265665f; // 'ref_'
	public static final int TYPE_PAIR = 0x70616972; // 'pair'
	public static final int TYPE_CUSTOM = 0x56657273; // 'Vers'
}
