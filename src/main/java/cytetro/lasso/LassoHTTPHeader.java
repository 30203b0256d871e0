package cytetro.lasso;

/**
 * Implementation of the HTTP header class, holding the header as text in a buffer.
 *
 * This class is very tightly coupled with the native
 * code. It might be really difficult to
 * change any of the internals without major re-writes.
 */

public class LassoHTTPHeader implements HTTPHeader {

	/**
	 * a flag value used during use of this class to tell if any of the internals have been changed
	 */

	protected boolean dirty;

	/**
	 * the header as a character string
	 */

	protected StringBuffer buffer ;

	/**
	 * Handle filled in by native code. The Java code here never uses it.
	 */
	private int nativeRef;
	
	/**
	 * create an instance of a header from a string
	 * @param buffer the header text
	 */

	public LassoHTTPHeader(String buffer) {
		this.buffer = new StringBuffer(buffer);
		// Cuts one CRLF from a trailing blank line. For example, "HTTP/1.0 200 OK\r\nA: b\r\n\r\n"
		// becomes "...A: b\r\n", so addField can append the next field straight after it.
		if ( buffer.endsWith("\r\n\r\n") ) {
			// reduce the length of the string
			this.buffer.setLength(this.buffer.length()-2);
		}
		// Construction from text does not count as a change. Only the edit methods set dirty.
		this.dirty = false;
	}

	/**
	 * create an empty instance of a header
	 */

	public LassoHTTPHeader() {
		// Initial contents depend on the native reset. dirty is not set in this constructor.
		this.reset();
	}


	/**
	 * Cheks to see if the object has been modified.
	 */

	public final boolean isDirty() {
		return (this.dirty);
	}

	/**
	 * returns true if the field exists in the header.
	 */

	public boolean fieldExists(String field) {
		return (indexOfField(field) != -1);
	}

	/**
	 * returns the contents of the given field
	 */

	public String getField(String field) {
		String       buf   = buffer.toString();
		// The leading CRLF makes the search match only at the start of a line. Because of this,
		// the status line can never be found as a field.
		int i    = indexOfNoCase(buf,"\r\n"+ field + ":") ;

		if (i == -1) {
			return (new String());
		} else {
			// Skips CRLF (2) plus the colon (1) plus the name. For "\r\nHost:", i moves past 3 + 4
			// = 7 characters and lands on the value.
			i += 3 + field.length(); // The string includes an colin
			int j = buf.indexOf("\r\n", i);
			if (j == -1) {
				System.out.println("LassoHTTPHeader has a malformed header: " + buf );
				return (new String());
			} else {
				// trim removes the space that addField writes after the colon.
				return (buf.substring(i,j).trim());
			}
		}
	}

	/**
	 * if necessary, replaces field from header, else add field.
	 */

	public void addField(String field, String value) {
		// Marked dirty even when replaceField finds nothing to change.
		this.dirty = true;
		if (fieldExists(field)) {
			replaceField(field, value);
		} else {
			// append in the end
			buffer.append(field).append(": ").append(value).append("\r\n");
		}
	}
  
	/**
	 * Removes the first occurrence of a field from the HTTP header.
	 */ 

	public void  removeField(String field) {
		// The snapshot is taken before the buffer is truncated, so the tail can still be copied
		// from it.
		String buf = buffer.toString();
		int i    = this.indexOfField(field);
		if (i != -1) {
			this.dirty = true;
			// i points at the CRLF before the field. Searching from i + 1 finds the CRLF that ends
			// the field, and keeping that CRLF leaves the lines around it joined correctly. A last
			// line with no CRLF makes indexOf return -1, and substring then throws.
			String tail = buf.substring(buf.indexOf("\r\n", i + 1));
			buffer.setLength(i);
			buffer.append(tail);
		}
	}

	/**
	 * retrieves a number corresponding to the response code from the HTTP header
	 */

	public final int getResponseCode () {
		String buf = buffer.toString();
		// The code is the text between the first and second spaces, as in "HTTP/1.0 404 Not
		// Found", which gives 404. A missing second space or a non-numeric code throws.
		int i = buf.indexOf(" ");
		if (i != -1) {
			return Integer.parseInt(buf.substring (i, buf.indexOf(" ", i+1) ).trim());
		} else {
			return -1;
		}
	}

	/**
	 * retrieves a text message from the HTTP header
	 */

	public String getResponseMessage() {
		String buf = buffer.toString();
		int   i;
		if ((i = buf.indexOf(" " )) != -1) {
			if ((i = buf.indexOf(" ", i+1)) != -1) {
				// The message runs from the second space up to the first CR, for example "Not
				// Found".
				return (buf.substring(i, buf.indexOf("\r")).trim());
			}
		}
		return new String();
	}

	/**
	 * sets a new HTTP response code in the header and appends a response message.
	 */

	public void setResponseCode (int code, String message) {
		// Validate the header a little bit.
		String buf  = buffer.toString();
		// This is the first space, which follows the HTTP version.
		int offset = buf.indexOf(" "); // This is for the HTTP version. Don't check it...
		if (offset != -1) {
			this.dirty = true;
			// Stick in the line
			offset++; // Our actual spot

			// Exactly three characters are copied, so the code must have three digits. A shorter
			// code throws ArrayIndexOutOfBoundsException. A longer code has its extra digits
			// dropped.
			char[] charcodes = String.valueOf(code).toCharArray();

			// Write over the bytes in the buffer for the first three characters.
			for (int i=0; i < 3 ; i++,offset++) {
				// Overwrites the old three-digit code in place. The positions are the same in buf
				// and buffer because nothing has been truncated yet.
				buffer.setCharAt(offset,charcodes[i]);
			}

			// Now go and do it to the message.
			offset++;

			// Keep everything from the end of the status line on
			String tail = buf.substring(buf.indexOf("\r", offset));
			// Truncate after the code, then append the message and the rest

			buffer.setLength(offset);
			// offset now points past the space after the code. The old message is replaced, and
			// everything from the status line's CR onwards is kept.
			buffer.append(message).append(tail);
		}
	}

	/**
	 * Returns the header as a string.
	 */

	public final String toString() {
		return (buffer.toString());
	}

	/**
	 * setHeader replaces the buffer with the given header text.
	 */

	public final void setHeader(String headerString) {
		// The text is taken as given, without the trailing-CRLF trim that the String constructor
		// applies.
		buffer = new StringBuffer(headerString) ;
		dirty = true;
	}

	/**
	 * resets the HTTP header object
	 */

	public native void reset();

	/**
	 * replaces the value of the first occurrence of the given field.
	 */

	protected void replaceField(String field, String value) {
		String buf = buffer.toString();
		int i = indexOfNoCase(buf,"\r\n"+ field +":");
		if (i != -1) {
			// Same offset as getField: CRLF + colon + name. A space is then written before the new
			// value.
			i += 3 + field.length();
			int j = buf.indexOf("\r", i);
			if (j != -1) {
				String tail = buf.substring(j);
				// Truncate the current head and append our new value
				buffer.setLength(i);
				buffer.append(" ").append(value).append(tail);
			}
		}
	}
	
	/**
	 * returns the position of the given field.
	 */

	protected final int indexOfField(String field) {
		return (indexOfNoCase(buffer.toString(), "\r\n" + field + ":"));
	}
	
	/**
	 * A start of -1 is clamped to 0, so the whole string is searched.
	 */
	private final int indexOfNoCase( String s,String p) {
		return (indexOfNoCase(s,p,-1));
	}

	/**
	 * Case-insensitive indexOf using Character.toLowerCase on each character. It returns the match
	 * offset or -1, and an empty pattern returns the start offset.
	 */
	private final int indexOfNoCase( String s,String p, int i) {
  		int slen;
  		int plen ;

		int   start   ; // last offset where the pattern can still begin
		int   end     ; // offset past the last pattern character to compare
		int   pstart  ; // pattern offset
		int   sstart  ; // search buffer offset
		int   found   ; // candidate match offset

		slen = s.length ();
		plen = p.length ();
		// If the pattern is longer than s, start is negative, and the scan below returns -1 at
		// once.
		start = slen - plen;
  
		/* Initialize the loop parameters.
		 */
		if (i < 0) i = 0;
		else if (i >= slen) 	{
			return -1;
		}

		if (plen == 0) {
			return (i);
		}

		char t = Character.toLowerCase(p.charAt(0));

		found = i;
		while (true) {
			while (found <= start && Character.toLowerCase(s.charAt (found)) != t) found++;
    
			if (found > start) {
    			// Can't find it if it ain't in there.
				return (-1);
			}

			pstart = 1;
			sstart = found + 1;
			// end is found + plen, so comparisons stay inside s because found <= start.
			end = sstart + plen - 1;

			while( sstart < end &&
				(Character.toLowerCase(s.charAt (sstart)) == Character.toLowerCase(p.charAt(pstart))))
				{
					// Keep searching until the rest of the pattern is found.
					pstart++;
					sstart++;
				}
		
			if (sstart >= end) {
				// The whole pattern matched
				return (found);
			}
			// the rest didn't make it. So try again.
			found++;
		}
	}

}
