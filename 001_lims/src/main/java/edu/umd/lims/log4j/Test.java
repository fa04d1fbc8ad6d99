/*
 * Manual check of the log4j setup: loads log4j.conf, exits with status 1 if the root category has
 * no appenders, then logs one DEBUG, two INFO and four ERROR messages.
 */
package edu.umd.lims.log4j;

import java.io.File;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.NullEnumeration;

public class Test {

  static Category cat = Category.getInstance(Test.class.getName());

  public static void main(String[] args) {
    PropertyConfigurator.configure(
      new File("log4j.conf").getName());

    // An empty appender list comes back as NullEnumeration, meaning the configuration attached
    // nothing to the root category.
    if(Category.getRoot().getAllAppenders() instanceof NullEnumeration) {
      System.out.println("Unable to setup logging.");
      System.exit(1);
    }

    new SMTPAppender();

    cat.debug("debugging");
    cat.info("info");
    cat.info("info2");
    cat.error("error");
    cat.error("error2");
    cat.error("error3");
    cat.error("error4");
  }
}
