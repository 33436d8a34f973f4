/*
 * Checks StandalonePartitionedLauncher through GenericUpdaterLaunch, using a jwstandalone.jar with
 * a freshly compiled GenericUpdater built in a temporary folder. The tests expect the launcher to
 * find that jar beside jwstandalonelaunch.jar on the class path and to report when no such folder
 * is found. They also expect it to handle a class file marked for a later Java with a sanity-check
 * exit code or a relaunch under the newest Java. JREFinder is checked against fake Java homes that
 * hold only release files.
 */
package dortanix.updater;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dortanix.legacyutils.JREFinder;

public class StandalonePartitionedLauncherTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  // A folder holding jwstandalone.jar with a GenericUpdater of that body, its class file version raised to major
  private File partition(String body, int major) throws Exception {
    File dir=tmp.newFolder();
    File src=write(new File(dir,"GenericUpdater.java"),"package dortanix.updater; public class GenericUpdater { public static void main(String[] a) { "+body+" } }");
    // --release 8 gives major version 52, which the first test keeps.
    assertEquals(0,ToolProvider.getSystemJavaCompiler().run(null,null,null,"--release","8","-d",dir.getPath(),src.getPath()));
    byte[] cls=Files.readAllBytes(new File(dir,"dortanix/updater/GenericUpdater.class").toPath());
    // Byte 7 of a class file is the low byte of its major version, so this lets a test mark the
    // class as built for a later Java.
    cls[7]=(byte)major;
    JarOutputStream jar=new JarOutputStream(new FileOutputStream(new File(dir,"jwstandalone.jar")));
    jar.putNextEntry(new ZipEntry("dortanix/updater/GenericUpdater.class"));
    jar.write(cls);
    jar.close();
    return dir;
  }

  private static File write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(),text.getBytes("UTF-8"));
    return file;
  }

  private static void launchWith(String classPath, String[] args) throws Exception {
    String old=System.getProperty("java.class.path");
    System.setProperty("java.class.path",classPath);
    try { GenericUpdaterLaunch.main(args); } finally { System.setProperty("java.class.path",old); }
  }

  @Test
  public void runsThePartitionFromTheLaunchersFolder() throws Exception {
    File dir=partition("System.setProperty(\"gu.args\", a[0]+a[1]);",52);
    // jwstandalonelaunch.jar is never created; only its folder, which holds jwstandalone.jar, is
    // expected to be used.
    launchWith("x.jar"+File.pathSeparator+new File(dir,"jwstandalonelaunch.jar"),new String[]{"a","b"});
    assertEquals("ab",System.getProperty("gu.args"));
    try {
      // With no entry naming the launcher jar, the launcher is expected to throw this message.
      launchWith("x.jar",new String[0]);
      fail();
    } catch (Exception e) {
      assertEquals("Could not find dir for GU jars",e.getMessage());
    }
  }

  @Test
  public void findsTheNewestJavaAndThrowsWhenItIsTheRunningOne() throws Exception {
    File jvm=tmp.newFolder();
    // "1.8.0_292" reads as 8, "11.0.2" as 11, and "other", having no release file, reads as -1.
    write(new File(jvm,"eight/release"),"JAVA_VERSION=\"1.8.0_292\"");
    write(new File(jvm,"eleven/release"),"JAVA_VERSION=\"11.0.2\"");
    new File(jvm,"other").mkdirs();
    File dir=partition("",69);
    String old=System.getProperty("java.home");
    try {
      System.setProperty("java.home",new File(jvm,"eight").getPath());
      assertEquals(new File(jvm,"eleven"),JREFinder.getLatestJREHome());
      System.setProperty("java.home",new File(jvm,"eleven").getPath());
      // The newest Java is now the running one, so loading the raised class is expected to throw
      // rather than relaunch. fail() throws an AssertionError, which this catch does not take.
      launchWith(new File(dir,"jwstandalonelaunch.jar").getPath(),new String[0]);
      fail();
    } catch (UnsupportedClassVersionError e) {
    } finally {
      System.setProperty("java.home",old);
    }
  }

  private int fork(File dir, String launchProperties) throws Exception {
    File props=write(new File(dir,"JWLaunchProperties-1.xml"),launchProperties);
    // Runs the launcher in a fresh JVM with the launch file as its argument, sends the combined
    // output to out.txt, and returns the exit code.
    return new ProcessBuilder(new File(System.getProperty("java.home"),"bin/java").getPath(),"-cp",
        "target/classes"+File.pathSeparator+new File(dir,"jwstandalonelaunch.jar"),"dortanix.updater.GenericUpdaterLaunch",props.getPath())
        .redirectErrorStream(true).redirectOutput(new File(dir,"out.txt")).start().waitFor();
  }

  @Test
  public void newerTargetExits55OnSanityCheckElseRelaunchesUnderNewestJava() throws Exception {
    File dir=partition("System.exit(7);",69);
    // A DORTANIX_SANITYCHECK launch file is expected to give 55 for a partition too new to load,
    // and a normal one the partition's own exit code 7.
    assertEquals(55,fork(dir,"DORTANIX_SANITYCHECK"));
    assertEquals(7,fork(dir,"<properties/>"));
  }
}
