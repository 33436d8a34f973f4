package dortanix.updater;

// Stand-in for the updater partition's JRE verifier: it shows what it was handed.
public class GenericUpdaterJreVerifier {
  public static void main(String[] args) throws Exception {
    System.out.println("[GenericUpdaterJreVerifier] Stand-in");
    GenericUpdater.main(args);
  }
}
