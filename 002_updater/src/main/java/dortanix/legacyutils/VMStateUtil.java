/*
 * Builds and starts a java command for a main class and arguments, reusing this VM's class path
 * while letting another Java home be chosen before forking.
 */
package dortanix.legacyutils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VMStateUtil {
  /**
   * This defaults to the running Java; setJavaHome must be called before fork to change it.
   */
  private File javaHome=new File(System.getProperty("java.home"));
  private String classPath=System.getProperty("java.class.path");
  private String mainClass;
  private String[] args;

  public VMStateUtil(String mainClass, String[] args) {
    this.mainClass=mainClass;
    this.args=args;
  }

  public String getJavaExecutable() {
    String java=System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java";
    return new File(new File(javaHome,"bin"),java).getAbsolutePath();
  }

  public void setJavaHome(File javaHome) {
    this.javaHome=javaHome;
  }

  // Starts mainClass with args on this VM's class path, under the Java of javaHome
  public int fork(boolean wait) throws Exception {
    List command=new ArrayList();
    command.add(getJavaExecutable());
    command.add("-cp");
    command.add(classPath);
    command.add(mainClass);
    command.addAll(Arrays.asList(args));
    System.out.println("[VMStateUtil] Starting "+command);
    Process process=new ProcessBuilder(command).inheritIO().start();
    // Without waiting, the child keeps running and 0 is returned, which says nothing about its
    // exit.
    return wait ? process.waitFor() : 0;
  }
}
