/*
 * Passes its arguments to the launcher with GenericUpdater as the target class.
 */
package dortanix.updater;

public class GenericUpdaterLaunch {
  public static void main(String[] args) throws Exception {
    StandalonePartitionedLauncher.launch(args, "dortanix.updater.GenericUpdater");
  }
}
