// Stand-in for the host server's diagnostic image API (weblogic.diagnostics.image).
package weblogic.diagnostics.image;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of image sources, by name.
 */
public final class ImageManager {
	private static final ImageManager INSTANCE = new ImageManager();

	private final Map<String, ImageSource> sources = new ConcurrentHashMap<String, ImageSource>();

	public static ImageManager getInstance() {
		return INSTANCE;
	}

	public void registerImageSource(String name, ImageSource source) {
		sources.put(name, source);
	}
}
