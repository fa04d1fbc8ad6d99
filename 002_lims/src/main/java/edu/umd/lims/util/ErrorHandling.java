package edu.umd.lims.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

/**
 * Logging set-up and stack traces for the command-line programs.
 */
public class ErrorHandling {

  /** Returns the stack trace of t as a string. */
  public static String getStackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  /** Logs to the console (System.out) at INFO and above. */
  public static void setDefaultLogging() {
    setDefaultLogging(ConsoleAppender.SYSTEM_OUT);
  }

  /** Logs to the console at INFO and above; target is "System.out" or "System.err". */
  public static void setDefaultLogging(String target) {
    setLogging(target, Priority.INFO);
  }

  /** Logs to the console (System.out) at DEBUG and above. */
  public static void setDebugLogging() {
    setDebugLogging(ConsoleAppender.SYSTEM_OUT);
  }

  /** Logs to the console at DEBUG and above; target is "System.out" or "System.err". */
  public static void setDebugLogging(String target) {
    setLogging(target, Priority.DEBUG);
  }

  private static void setLogging(String target, Priority priority) {
    Category root = Category.getRoot();
    root.removeAllAppenders();
    root.addAppender(new ConsoleAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"), target));
    root.setPriority(priority);
  }
}
