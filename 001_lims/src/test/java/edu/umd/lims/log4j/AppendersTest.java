/*
 * Runs the log4j.Test program with the shipped log4j.conf against a GreenMail SMTP server, then
 * checks the mails it sent and the dated log file it wrote.
 */
package edu.umd.lims.log4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import edu.umd.lims.aleph.Programs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppendersTest {

  /** log4j.Test through the shipped log4j.conf: MaxEmails=3 mails, then one notice; the dated file */
  @Test
  void testProgramMailsUpToMaxEmailsThenOneNoticeAndWritesTheDatedFile(@TempDir Path dir) throws Exception {
    // Port 0 lets GreenMail take any free port, which is passed to the program as mail.smtp.port.
    GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
    greenMail.start();
    try {
      Files.copy(new File("log4j.conf").toPath(), dir.resolve("log4j.conf"));
      Programs.output(dir, "edu.umd.lims.log4j.Test", "", "mail.smtp.port=" + greenMail.getSmtp().getPort());
      // Four messages are three mails plus one notice; the first holds the debugging and info
      // lines but not info2, and the last names maxEmails=3.
      assertEquals(4, greenMail.getReceivedMessages().length);
      String first = GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]);
      assertTrue(first.contains("debugging") && first.contains(" info") && !first.contains("info2"), first);
      assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessages()[3]).contains("maxEmails=3"));
      // The log file name carries today's date as yyyy-MM-dd.
      Path file = dir.resolve("lims-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
      assertTrue(Files.readString(file).contains("error4"), file.toString());
    } finally {
      greenMail.stop();
    }
  }
}
