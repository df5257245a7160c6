/*
 * Exposes a fixed version string through a static getter; no instances can be made.
 */
package town.version;

public class Version {
	static final String version = "1.2";

	private Version() {
		super();
	}

	public static String getVersion() {

		return Version.version;
	}
}
