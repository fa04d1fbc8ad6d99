package edu.umd.lims.log4j;

import java.util.Date;

import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.helpers.LogLog;

/**
 * This class can be used to limit the total number of emails it will send in
 * one session.
 */
public class SMTPAppender extends org.apache.log4j.net.SMTPAppender {

  private long lCount = 0;
  protected long maxEmails = Long.MAX_VALUE;

  /** Sends on INFO and above (DefaultEvaluator). */
  public SMTPAppender() {
    super(new DefaultEvaluator());
  }

  /**
   * Set the maximum number of emails to send.  The sending is disabled when
   * the maximum is reached.
   */
  public void setMaxEmails(long maxEmails) {
    this.maxEmails = maxEmails;
  }

  /**
   * Counts the emails send and disables sending after <code>maxEmails</code>
   * is reached.
   */
  protected void sendBuffer() {
    // The count rises on every call, so calls past the limit still count but send nothing.
    lCount++;
    if (lCount <= maxEmails) {
      super.sendBuffer();

      // The last allowed send is followed by one extra notice, so up to maxEmails + 1 messages go
      // out. A limit of zero or less sends nothing.
      if (lCount == maxEmails) {
        try {
          StringBuffer buffer = new StringBuffer();
          buffer.append("The maximum number of email notifications has been reached");
          buffer.append(" (maxEmails=" + maxEmails + ")\n");
          buffer.append("\n");

          buffer.append("Disabling email notifications !!\n");
          buffer.append("\n");

          MimeBodyPart superPart = new MimeBodyPart();
          superPart.setContent(buffer.toString(), "text/plain");
          Multipart mp = new MimeMultipart();
          mp.addBodyPart(superPart);
          // This reuses the inherited message and replaces its content.
          msg.setContent(mp);
          msg.setSentDate( new Date());

          Transport.send( msg);
        } catch(Exception e) {
          // Failures are only logged and are not rethrown.
          LogLog.error("Error occured while sending e-mail notification.", e);
        }
      }
    }
  }
}
