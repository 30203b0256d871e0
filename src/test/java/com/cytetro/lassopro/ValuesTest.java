/*
 * Checks the value holders and four-char code conversion directly, with no engine. It also checks
 * that LassoCall.main prints a single version line, capturing System.out for that one call.
 */
package com.cytetro.lassopro;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * The version start, and the value holders and four-char codes: no engine needed.
 */
public class ValuesTest
{
	@Test
	public void mainPrintsTheVersionLine()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is restored in finally, so a failing main cannot leave later output going
		// into the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			LassoCall.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("Lasso Java API v6.0, 9/13/2002" + System.lineSeparator(), out.toString());
	}

	@Test
	public void holdersConvertAndPrint()
	{
		// 4294967301 is 2^32 + 5, so intValue keeps the low 32 bits and gives 5, while toString
		// shows the whole long. Likewise 300 gives byte 44 (300 - 256), and 256 reads as false.
		IntValue i = new IntValue(4294967301L);
		assertEquals("4294967301", i.toString());
		assertEquals(5, i.intValue());
		i.setInt(300);
		assertEquals(44, i.byteValue());
		i.setInt(256);
		assertFalse(i.booleanValue());
		FloatValue f = new FloatValue(0.1);
		assertEquals(0.1f, f.floatValue(), 0f);
		assertEquals("0.1", f.toString());
		// Null data makes the type TYPE_NULL and empty data TYPE_CHAR. setName and setData return
		// the previous value, setData leaves the type set at construction, and a null name prints
		// as <null>.
		LassoValue v = new LassoValue("a", null);
		assertEquals(LassoValue.TYPE_NULL, v.type());
		assertEquals(LassoValue.TYPE_CHAR, new LassoValue("a", "").type());
		assertEquals("a", v.setName(null));
		assertEquals(null, v.setData("x"));
		assertEquals(LassoValue.TYPE_NULL, v.type());
		assertEquals("<null>=x", v.toString());
	}

	@Test
	public void fourCharCodesTurnBackIntoText()
	{
		assertEquals("TEXT", new IntValue(LassoValue.TYPE_CHAR).toDescType());
		assertEquals("CLen", IntValue.IntToFourCharString(RequestParams.ContentLength));
		assertEquals("Kfrq", IntValue.IntToFourCharString(RequestParams.FullRequestKeyword));
		assertEquals("nmod", IntValue.IntToFourCharString(LassoDSModule.PROTECTION_READ_ONLY));
		// A long is cut to its low 32 bits, and a high byte of 0x80 or more stays one char.
		assertEquals("\u00a9ode", new IntValue(0x1a96f6465L).toDescType());
	}
}
