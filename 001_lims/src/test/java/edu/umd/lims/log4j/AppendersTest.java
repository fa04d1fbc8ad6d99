package edu.umd.lims.log4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;
import org.apache.log4j.SimpleLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppendersTest {

  @Test
  void mailsInfoAndAboveUpToMaxEmailsThenOneNotice() throws Exception {
    GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
    greenMail.start();
    try {
      System.setProperty("mail.smtp.port", "" + greenMail.getSmtp().getPort());
      SMTPAppender mail = new SMTPAppender();
      mail.setSMTPHost("127.0.0.1");
      mail.setFrom("lims@localhost");
      mail.setTo("admin@localhost");
      mail.setSubject("test");
      mail.setMaxEmails(2);
      mail.setLayout(new SimpleLayout());
      mail.activateOptions();
      Category cat = Category.getInstance("mailtest");
      cat.addAppender(mail);

      cat.debug("buffered");
      cat.info("one");
      cat.info("two");
      cat.error("three");

      assertEquals(3, greenMail.getReceivedMessages().length);
      String first = GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]);
      assertTrue(first.contains("buffered") && first.contains("one") && !first.contains("two"), first);
      assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessages()[2])
          .contains("maxEmails=2"));
    } finally {
      greenMail.stop();
    }
  }

  @Test
  void fileNameIsTheDatePatternFormatted(@TempDir File dir) throws Exception {
    DatePatternFileAppender file = new DatePatternFileAppender();
    file.setLayout(new SimpleLayout());
    file.setFile("'" + dir + "/app-'yyyyMMdd'.log'", false);
    Category cat = Category.getInstance("filetest");
    cat.addAppender(file);
    cat.warn("dated");
    file.close();
    File expected = new File(dir, "app-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
    assertTrue(expected.exists(), expected.getPath());
  }
}
