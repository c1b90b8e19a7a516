/*
 * Holds one GL program object plus the per-draw state a subclass feeds to it: MVP matrix, image,
 * texture offset and scale, tint and alpha. The constructor creates the program in the given
 * drawable's context and registers a Disposer that deletes it in the shared-resources context once
 * the Effect is collected. Subclasses attach shaders and link, and use binds the program and calls
 * init to upload the state.
 */
package ca.fentatec.jdryad.resource;

import ca.fentatec.jdryad.render.RenderManager;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLContext;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector4f;

public abstract class Effect {
	
	private static class Disposer extends ca.fentatec.jdryad.resource.Disposer<Effect> {
		
		/**
		 * Only the ID is kept, not the Effect, so the Effect can still become phantom reachable.
		 */
		private final int programID;
		
		public Disposer(Effect disposee) {
			super(disposee);
			programID = disposee.programID;
		}

		@Override
		public void dispose() {
			GLContext oldContext = GLContext.getCurrent();
			GLAutoDrawable drawable = RenderManager.getSharedResourcesDrawable();
			drawable.getContext().makeCurrent();
			GL2 gl = drawable.getGL().getGL2();
			gl.glDeleteProgram(programID);
			drawable.getContext().release();
			if(oldContext != null)
				oldContext.makeCurrent();
		}
	}
	
	private final int programID;
	
	private float mvpMatrix[]                = new float[16];
	private Image image;
	private float textureOffset[]            = new float[2];
	private float textureScale[]             = {1f, 1f};
	private float tint[]                     = new float[4];
	private float alpha                      = 1f;
	
	public Effect(GLAutoDrawable drawable) {
		GLContext oldContext = GLContext.getCurrent();
		drawable.getContext().makeCurrent();
		GL2 gl = drawable.getGL().getGL2();
		programID = gl.glCreateProgram();
		drawable.getContext().release();
		if(oldContext != null)
			oldContext.makeCurrent();
		
		setTint((float[])null);
		
		Disposer.registerDisposer(new Disposer(this));
	}
	
	public int getProgramID() {
		return programID;
	}
	
	protected void attachShader(GL2 gl, Shader shader) {
		if(programID == 0)
			return;
		gl.glAttachShader(programID, shader.getShaderID());
	}
	
	protected void linkProgram(GL2 gl) {
		if(programID == 0)
			return;
		gl.glLinkProgram(programID);
	}
	
	/**
	 * Does nothing when glCreateProgram returned 0. Otherwise it makes the program current before
	 * init, so the uniform uploads go to this program.
	 */
	public void use(GL2 gl) {
		if(programID == 0)
			return;
		gl.glUseProgram(programID);
		init(gl);
	}
	
	protected void init(GL2 gl) {
		// Override me!
	}

	public float[] getMVPMatrix() {
		return mvpMatrix;
	}

	public void setMVPMatrix(float[] mvpMatrix) {
		this.mvpMatrix = mvpMatrix;
	}

	/**
	 * Writes the matrix in column-major order (index = column * 4 + row), so m03 at row 0, column
	 * 3 lands at index 12. This matches glUniformMatrix4fv with transpose false.
	 */
	public void setMVPMatrix(Matrix4f mvpMatrix) {
		this.mvpMatrix[ 0] = mvpMatrix.m00;
		this.mvpMatrix[ 1] = mvpMatrix.m10;
		this.mvpMatrix[ 2] = mvpMatrix.m20;
		this.mvpMatrix[ 3] = mvpMatrix.m30;
		
		this.mvpMatrix[ 4] = mvpMatrix.m01;
		this.mvpMatrix[ 5] = mvpMatrix.m11;
		this.mvpMatrix[ 6] = mvpMatrix.m21;
		this.mvpMatrix[ 7] = mvpMatrix.m31;
		
		this.mvpMatrix[ 8] = mvpMatrix.m02;
		this.mvpMatrix[ 9] = mvpMatrix.m12;
		this.mvpMatrix[10] = mvpMatrix.m22;
		this.mvpMatrix[11] = mvpMatrix.m32;
		
		this.mvpMatrix[12] = mvpMatrix.m03;
		this.mvpMatrix[13] = mvpMatrix.m13;
		this.mvpMatrix[14] = mvpMatrix.m23;
		this.mvpMatrix[15] = mvpMatrix.m33;
	}
	
	public Image getImage() {
		return image;
	}
	
	public void setImage(Image image) {
		this.image = image;
	}
	
	public float[] getTextureOffset() {
		return textureOffset;
	}

	/**
	 * A non-null array is stored by reference, so later changes by the caller show through. Null
	 * instead zeroes whichever array is currently held, which may be one a caller passed earlier.
	 */
	public void setTextureOffset(float[] textureOffset) {
		if(textureOffset == null) {
			this.textureOffset[0] = 0f;
			this.textureOffset[1] = 0f;
		} else
			this.textureOffset = textureOffset;
	}
	
	/**
	 * Copies the components into the array currently held rather than replacing it.
	 */
	public void setTextureOffset(Vector2f textureOffset) {
		if(textureOffset == null) {
			this.textureOffset[0] = 0f;
			this.textureOffset[1] = 0f;
		} else {
			this.textureOffset[0] = textureOffset.x;
			this.textureOffset[1] = textureOffset.y;
		}
	}

	public float[] getTextureScale() {
		return textureScale;
	}

	/**
	 * Null resets the scale to (1,1) in place; a non-null array replaces the held one by
	 * reference.
	 */
	public void setTextureScale(float[] textureScale) {
		if(textureScale == null) {
			this.textureScale[0] = 1f;
			this.textureScale[1] = 1f;
		} else
			this.textureScale = textureScale;
	}
	
	public void setTextureScale(Vector2f textureScale) {
		if(textureScale == null) {
			this.textureScale[0] = 1f;
			this.textureScale[1] = 1f;
		} else {
			this.textureScale[0] = textureScale.x;
			this.textureScale[1] = textureScale.y;
		}
	}

	public float[] getTint() {
		return tint;
	}

	/**
	 * Same rule as the offset setters: null zeroes all four components of the held array in place,
	 * and a non-null array is kept by reference.
	 */
	public void setTint(float[] tint) {
		if(tint == null) {
			this.tint[0] = 0f;
			this.tint[1] = 0f;
			this.tint[2] = 0f;
			this.tint[3] = 0f;
		} else
			this.tint = tint;
	}
	
	public void setTint(Vector4f tint) {
		if(tint == null) {
			this.tint[0] = 0f;
			this.tint[1] = 0f;
			this.tint[2] = 0f;
			this.tint[3] = 0f;
		} else {
			this.tint[0] = tint.x;
			this.tint[1] = tint.y;
			this.tint[2] = tint.z;
			this.tint[3] = tint.w;
		}
	}
	
	public float getAlpha() {
		return alpha;
	}
	
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
}
