/*
 * Wraps a JOGL texture loaded from an image file, together with its size and texture coordinates.
 * Factory creates the texture while the shared-resources context is current. Each Image registers
 * a Disposer that destroys the texture in that same context once the Image is collected.
 */
package ca.fentatec.jdryad.resource;

import ca.fentatec.jdryad.render.RenderManager;

import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureCoords;
import com.jogamp.opengl.util.texture.TextureIO;

import java.io.File;
import java.io.IOException;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLContext;

public class Image {
	
	static class Factory implements ResourceFactory<Image> {
		public Factory() {}

		@Override
		public Image loadResource(String path) {
			// The finally block releases the shared context and restores the caller's context on
			// every exit, including the missing-file return and an IOException; both of those
			// yield null.
			GLContext oldContext = GLContext.getCurrent();
			GLAutoDrawable drawable = RenderManager.getSharedResourcesDrawable();
			drawable.getContext().makeCurrent();
			
			try {
				File imageFile = new File(path);
				if(!imageFile.exists()) {
					System.out.println("Could not get image: " + imageFile + " does not exist.");
					return null;
				}
				
				// Create texture from image file.
				Texture tex = TextureIO.newTexture(imageFile, false);
				return new Image(tex);
			} catch(IOException ioe) {
				ioe.printStackTrace(System.err);
			} finally {
				drawable.getContext().release();
				if(oldContext != null)
					oldContext.makeCurrent();
			}
			
			return null;
		}

		@Override
		public Image loadResource(Image image, String path) {
			// Always returns null, ignoring the given image.
			return null;
		}
		
	}
	
	private static class Disposer extends ca.fentatec.jdryad.resource.Disposer<Image> {

		/**
		 * Holds the Texture rather than the Image, so the Image itself can be collected.
		 */
		private final Texture texture;
		
		public Disposer(Image disposee) {
			super(disposee);
			texture = disposee.texture;
		}

		@Override
		public void dispose() {
			GLContext oldContext = GLContext.getCurrent();
			GLAutoDrawable drawable = RenderManager.getSharedResourcesDrawable();
			drawable.getContext().makeCurrent();
			GL2 gl = drawable.getGL().getGL2();
			texture.destroy(gl);
			drawable.getContext().release();
			if(oldContext != null)
				oldContext.makeCurrent();
		}
	}
	
	private final Texture texture;
	private final float halfWidth;
	private final float halfHeight;
	
	Image(Texture texture) {
		this.texture = texture;
		// Half sizes are computed once from the texture's image size, so a 256x128 image gives 128
		// and 64.
		halfWidth    = getWidth()  / 2f;
		halfHeight   = getHeight() / 2f;
		Disposer.registerDisposer(new Disposer(this));
	}

	/**
	 * Returns the GL texture object name used for binding.
	 */
	public int getTextureID() {
		return texture.getTextureObject();
	}
	
	public float getWidth() {
		return texture.getImageWidth();
	}
	
	public float getHeight() {
		return texture.getImageHeight();
	}
	
	public float getHalfWidth() {
		return halfWidth;
	}
	
	public float getHalfHeight() {
		return halfHeight;
	}
	
	public float getAspectRatio() {
		return texture.getAspectRatio();
	}
	
	public TextureCoords getTextureCoords() {
		return texture.getImageTexCoords();
	}
}
