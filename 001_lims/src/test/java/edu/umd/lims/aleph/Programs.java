package edu.umd.lims.aleph;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a program's main as its users do, in a JVM of its own with the tests' class path and
 * the native library, in the folder dir, against the stand-ins' store there (the settings of
 * README: LIMS_DB_URL, ALEPH_SCRATCH, TNS_PORT, ORACLE_SID, get_ora_passwd on the PATH).
 */
public class Programs {

  /** {stdout, stderr, exit code}; props are system properties "name=value" */
  public static String[] run(Path dir, String main, String stdin, String[] args, String... props) throws Exception {
    File err = Files.createTempFile(dir, "err", ".txt").toFile();
    Process p = builder(dir, main, args, props).redirectError(err).start();
    p.getOutputStream().write(stdin.getBytes("UTF-8"));
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    int exit = p.waitFor();
    return new String[] {out, Files.readString(err.toPath()), "" + exit};
  }

  /** the program's command, folder and environment, for a run that the test drives as it goes */
  public static ProcessBuilder builder(Path dir, String main, String[] args, String... props) {
    List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
        "-Djava.library.path=" + System.getProperty("java.library.path")));
    for (String p : props)
      cmd.add("-D" + p);
    cmd.add(main);
    cmd.addAll(List.of(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
    Map<String, String> env = pb.environment();
    env.put("LIMS_DB_URL", "jdbc:h2:" + dir.resolve("aleph"));
    env.put("ALEPH_SCRATCH", dir.resolve("scratch").toString());
    env.put("TNS_PORT", "1521");
    env.put("ORACLE_SID", "ALEPH");
    env.put("PATH", new File("../stubs/bin").getAbsolutePath() + File.pathSeparator + env.get("PATH"));
    return pb;
  }

  /** stdout of a run that must end with 0 */
  public static String output(Path dir, String main, String stdin, String... props) throws Exception {
    String[] r = run(dir, main, stdin, new String[0], props);
    if (!r[2].equals("0"))
      throw new AssertionError(main + " ended with " + r[2] + ":\n" + r[1]);
    return r[0];
  }
}
