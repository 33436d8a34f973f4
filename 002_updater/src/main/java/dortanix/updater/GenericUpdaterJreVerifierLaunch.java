/*
 * Hands its arguments to the launcher, naming the JRE verifier class to run.
 */
package dortanix.updater;

public class GenericUpdaterJreVerifierLaunch {
  public static void main(String[] args) throws Exception {
    StandalonePartitionedLauncher.launch(args, "dortanix.updater.GenericUpdaterJreVerifier");
  }
}
