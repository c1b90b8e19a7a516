/*
 * Provides one shared Image manager, built with Image.Factory and created by the holder class on
 * the first getInstance call.
 */
package ca.fentatec.jdryad.resource;

public class ImageManager extends ResourceManager<Image> {

	private static class InstanceHolder {
		private static ImageManager instance = new ImageManager();
	}
	
	protected ImageManager() { super(new Image.Factory()); }
	
	public static ImageManager getInstance() {
		return InstanceHolder.instance;
	}
}
