/*
 * Prints its Java runtime and arguments, and sorted key-value pairs of each JWLaunchProperties-
 * XML file.
 */
package dortanix.updater;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

// Stand-in for the updater partition that a real update server delivers: it shows what it was handed.
public class GenericUpdater {
  public static void main(String[] args) throws Exception {
    System.out.println("[GenericUpdater] Stand-in on Java "+System.getProperty("java.version")+" at "+System.getProperty("java.home"));
    for (int i=0;i<args.length;i++) {
      System.out.println("[GenericUpdater] Argument: "+args[i]);
      if (!args[i].contains("JWLaunchProperties-")) continue;
      Properties props=new Properties();
      InputStream in=new FileInputStream(args[i]);
      try { props.loadFromXML(in); } finally { in.close(); }
      Iterator keys=new TreeSet(props.keySet()).iterator();
      while (keys.hasNext()) {
        Object key=keys.next();
        System.out.println("[GenericUpdater]   "+key+" = "+props.get(key));
      }
    }
  }
}
