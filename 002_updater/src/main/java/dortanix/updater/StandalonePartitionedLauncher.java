/*
 * Starts an updater entry class from jars that sit beside the launcher jar on the class path, and
 * falls back to a new JVM when the current one is too old for those classes. launch finds the
 * launcher jar's directory, builds a class loader over two sibling jars and calls the target's
 * static main reflectively. If loading fails with UnsupportedClassVersionError, a sanity-test
 * properties argument makes the process exit with code 55. Otherwise the target is mapped to a
 * launch class and relaunched under the newest JRE found. isSanityCheck and readAll scan an
 * argument file for a marker string.
 */
package dortanix.updater;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import dortanix.legacyutils.JREFinder;
import dortanix.legacyutils.VMStateUtil;

public class StandalonePartitionedLauncher {
  public static void launch(String[] args, String targetClass ) throws Exception {
    File jardir=null;
    String myjar="jwstandalonelaunch.jar";

    // Find the location of the dir containing the standalonelaunch jar
    String cpath=System.getProperty("java.class.path");
    String sep=System.getProperty("path.separator");
    String[] entries = cpath.split(sep);
    for (int i=0;i<entries.length;i++) {
      String entry=entries[i];
      entry=entry.trim();
      // The last class path entry ending in the jar name wins; for /app/lib/jwstandalonelaunch.jar
      // the prefix /app/lib/ becomes jardir.
      if (entry.endsWith(myjar)) {
        jardir=new File(entry.substring(0,entry.length()-myjar.length()));
      }
    }
    if (jardir==null) throw new Exception ("Could not find dir for GU jars");

    URL[] gucp = new URL[]{new File(jardir,"jwstandalone.jar").toURI().toURL(),
                           new File(jardir,"sevenzip.jar").toURI().toURL(),
    };


    // First try the original code
    try {

      // The parent is the system loader, so classes it can already see are taken from there before
      // the two jars.
      URLClassLoader cl = new URLClassLoader(gucp, ClassLoader.getSystemClassLoader());
      Class tcl=cl.loadClass(targetClass);
      Method main=tcl.getDeclaredMethod("main",String[].class);
      // The receiver is null because main is static; args is wrapped so the array arrives as the
      // single String[] parameter instead of being spread as varargs.
      main.invoke(null,new Object[]{args});

    }

    // Class version problems: retry the launch with the latest JRE found
    catch (UnsupportedClassVersionError cError) {
      System.out.println("[StandalonePartitionedLauncher] Class version error detected ("+cError.getMessage()+"). Handling SH-2096.");
      cError.printStackTrace();

      // check if this is for a sanity test
      for (String argument : args) {
        if (argument.contains("JWLaunchProperties-")) {
          System.out.println("[StandalonePartitionedLauncher] Analysing "+argument);
          if (isSanityCheck(argument)) {
            System.out.println("[StandalonePartitionedLauncher] This is a sanity test check.");
            System.out.flush();
            System.exit(55);
          }
        }
      }


      VMStateUtil vmStateUtil;
      if (targetClass.equals("dortanix.updater.GenericUpdaterJreVerifier")) {
        vmStateUtil=new VMStateUtil("dortanix.updater.GenericUpdaterJreVerifierLaunch", args);
      } else
      if (targetClass.equals("dortanix.updater.GenericUpdater")) {
        vmStateUtil=new VMStateUtil("dortanix.updater.GenericUpdaterLaunch", args);
      } else {
        // dunno what this is
        System.out.println("[StandalonePartitionedLauncher] Unknown target class: "+targetClass);
        vmStateUtil=new VMStateUtil(targetClass, args);
      }

      File latestJREHome = JREFinder.getLatestJREHome();
      // Two parents up from the executable gives the JRE home, e.g. /opt/jre/bin/java yields
      // /opt/jre.
      File existingJREHome = new File(vmStateUtil.getJavaExecutable()).getParentFile().getParentFile();
      System.out.println("[StandalonePartitionedLauncher] Latest JRE: "+latestJREHome);
      System.out.println("[StandalonePartitionedLauncher] Existing JRE: "+existingJREHome);

      // Canonical paths let symlinked or relative forms compare equal; if this is already the
      // latest JRE, a relaunch cannot help, so the original error is rethrown.
      if (latestJREHome.getCanonicalFile().equals(existingJREHome.getCanonicalFile())) {
        throw cError;
      }

      vmStateUtil.setJavaHome(latestJREHome);
      // relaunch under the latest JRE and exit with its result
      int ret = vmStateUtil.fork(true);
      System.exit(ret);
    }

  }

  private static boolean isSanityCheck(String argument) throws FileNotFoundException {
    File file=new File(argument);
    // A missing file throws FileNotFoundException out of launch, while read errors below only log
    // and yield false.
    BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
    try {
      byte[] data=readAll(bin,new byte[65536-1]);
      String dataString = new String(data);
      if (dataString.contains("DORTANIX_SANITYCHECK")) {
        return true;
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try { bin.close(); } catch (IOException e1) {}
    }
    return false;
  }

  public static byte[] readAll(InputStream in, byte[] buf) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    int n=0;
    // Loops until read reports end of stream; a read of zero bytes just repeats.
    while (n!=-1) {
      n=in.read(buf,0,buf.length);
      if (n>0) bout.write(buf,0,n);
    }
    return bout.toByteArray();
  }
}
