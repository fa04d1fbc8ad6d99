/*
 * Stand-in for the javaunix native library, which no registry serves: the process environment.
 */
package javaunix;

public class UnixSystem {

  /** the value of the environment variable, or null when it is not set */
  public static String getEnvVar(String name) {
    return System.getenv(name);
  }
}
