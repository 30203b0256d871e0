/*
 * Checks LassoHTTPHeader built from raw text. The status line gives the response code and message,
 * field names match in any case, a missing field reads as empty, and any change marks the header
 * dirty. toString rebuilds the status line and the remaining fields in order, each ending in CRLF,
 * without the blank line of the source text.
 */
package cytetro.lasso;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A LassoHTTPHeader made from text (no engine needed).
 */
public class HeaderTest
{
	@Test
	public void fieldsAndResponseCodeOfAHeaderFromText()
	{
		LassoHTTPHeader h = new LassoHTTPHeader("HTTP/1.0 404 Not Found\r\nContent-Type: text/html\r\nX-A: 1\r\n\r\n");
		assertFalse(h.isDirty());
		assertEquals(404, h.getResponseCode());
		assertEquals("Not Found", h.getResponseMessage());
		assertTrue(h.fieldExists("content-TYPE"));
		assertEquals("text/html", h.getField("CONTENT-type"));
		assertEquals("", h.getField("Missing"));
		// Adding a field whose name already exists, in any case, replaces its value in place: the
		// rebuilt text shows X-A: 2 where X-A: 1 was, ahead of Set-Cookie.
		h.addField("x-a", "2");
		assertTrue(h.isDirty());
		h.addField("Set-Cookie", "s=1");
		h.removeField("content-type");
		h.setResponseCode(302, "Found");
		assertEquals("HTTP/1.0 302 Found\r\nX-A: 2\r\nSet-Cookie: s=1\r\n", h.toString());
		h.removeField("Missing");
		assertEquals(302, h.getResponseCode());
		assertEquals("Found", h.getResponseMessage());
	}

	@Test
	public void statusLineIsNoFieldAndSetHeaderKeepsTheText()
	{
		LassoHTTPHeader h = new LassoHTTPHeader("HTTP/1.0 200 OK\r\n");
		// The status line is never treated as a field, whether it is given whole or in part.
		assertFalse(h.fieldExists("HTTP/1.0 200 OK\r\n"));
		assertFalse(h.fieldExists("HTTP/1.0 200"));
		h.setResponseCode(404, "Not Found");
		assertTrue(h.isDirty());
		// setHeader keeps the given text exactly, blank line included, reparses it, and marks the
		// header dirty.
		h.setHeader("HTTP/1.1 500 Server Error\r\nA: b\r\n\r\n");
		assertTrue(h.isDirty());
		assertEquals("HTTP/1.1 500 Server Error\r\nA: b\r\n\r\n", h.toString());
		assertEquals("Server Error", h.getResponseMessage());
		assertEquals("b", h.getField("a"));
	}
}
