package cytetro.lasso;

import java.util.Vector;

/**
 * Holds the parameters needed to send an email: body, host, subject, sender,
 * mime type, recipients and attachments.
 */

public class LassoEmailParams
{

	protected String emailResponse;
	protected String emailHost;
	protected String emailSubject;
	protected String emailFrom;
	protected String emailMimeType; 
	/**
	 * The recipient and attachment vectors hold Strings, added only through the add methods below.
	 */
	protected Vector emailTo ; 
	protected Vector emailCC ;
	protected Vector emailBCC ;
	protected Vector emailAttachments ;

	public LassoEmailParams()
	{
		// Every field starts as an empty String or an empty Vector, so readyToSend can call
		// length() and size() without null checks.
		emailResponse = new String(); 
		emailHost = new String(); 
		emailSubject = new String(); 
		emailFrom= new String();  
		emailMimeType = new String();  
		emailTo = new Vector(); 
		emailCC = new Vector(); 
		emailBCC = new Vector(); 
		emailAttachments = new Vector(); 
	}
	
	/**
	 * Returns true if a body, a host and a FROM address are set and there is
	 * at least one TO, CC or BCC recipient.
	 */

	public boolean readyToSend()
	{
	  // The subject, MIME type and attachments are not checked, so a message with no subject still
	  // counts as ready.
	  return ( emailResponse.length() > 0 && emailHost.length() > 0 && emailFrom.length() > 0
		  && (emailTo.size() >  0 || emailCC.size() >  0 || emailBCC.size() >  0)) ;
		
	}
	
	public String getEmailResponse() { return emailResponse;}
	public String getEmailHost() { return emailHost;}
	public String getEmailSubject() { return emailSubject;}
	public String getEmailFrom() { return emailFrom;}
	/**
	 * These return the live Vectors, so any change a caller makes shows up in this object.
	 */
	public Vector getEmailTo() { return emailTo;}
	public Vector getEmailCC() { return emailCC;}
	public Vector getEmailBCC() { return emailBCC;}
	public Vector  getEmailAttachments() { return emailAttachments;}
	public String getEmailMimeType() { return emailMimeType;}


	/**
	 * Setting null here makes readyToSend throw NullPointerException.
	 */
	public void setEmailResponse(String s) { emailResponse = s;}
	public void setEmailHost(String s) { emailHost = s;}
	public void setEmailSubject(String s) { emailSubject = s;}
	public void setEmailFrom(String s) { emailFrom = s;}
	public void setEmailMimeType(String s) { emailMimeType = s;}
  
	public void addEmailTo(String s) {  emailTo.addElement(s); }
	public void addEmailCC(String s) { emailCC.addElement(s); }
	public void addEmailBCC(String s) {   emailBCC.addElement(s);}
	public void addEmailAttachment(String s) {  emailAttachments.addElement(s);}
	
}
