/*
 * Keeps one shared ResourceService, so its shutdown hook is registered only once.
 */
package ct.nativeaccess;

public class ResourceServiceFactory {
	private static final ResourceService INSTANCE = new ResourceService();

	public static ResourceService getInstance() {
		return INSTANCE;
	}
}
