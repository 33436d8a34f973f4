/*
 * Picks the Java installation with the highest major version from the running one and its sibling
 * folders, reading each folder's release file.
 */
package dortanix.legacyutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class JREFinder {
  // The newest of the running Java home and the Java homes beside it, by the JAVA_VERSION of their release files.
  public static File getLatestJREHome() {
    File latest=new File(System.getProperty("java.home")).getAbsoluteFile();
    int latestVersion=getVersion(latest);
    File[] homes=latest.getParentFile().listFiles();
    for (int i=0;homes!=null && i<homes.length;i++) {
      int version=getVersion(homes[i]);
      // The comparison is strict, so on a tie the earlier home wins, starting with the running
      // one.
      if (version>latestVersion) {
        latest=homes[i];
        latestVersion=version;
      }
    }
    System.out.println("[JREFinder] Latest JRE is Java "+latestVersion+" at "+latest);
    return latest;
  }

  /**
   * Returns -1 when the release file or its JAVA_VERSION is missing or unparseable, so such a
   * folder is never chosen.
   */
  static int getVersion(File home) {
    try {
      Properties release=new Properties();
      InputStream in=new FileInputStream(new File(home,"release"));
      try { release.load(in); } finally { in.close(); }
      String version=release.getProperty("JAVA_VERSION").replace("\"","");
      // "1.8.0_292" is Java 8
      if (version.startsWith("1.")) version=version.substring(2);
      // "11.0.2" splits at the first non-digit to give 11, and "8.0_292" gives 8.
      return Integer.parseInt(version.split("[^0-9]")[0]);
    } catch (Exception e) {
      return -1;
    }
  }
}
