/*
 * Describes a drawable mesh: a primitive mode, interleaved position and texture-coordinate vertex
 * data, optional byte or short index data, and a width and height. Every public constructor
 * funnels into the private one, which registers a Disposer and then uploads the vertex data into a
 * new vertex buffer object while the shared-resources context is current. Callers bind the buffer
 * and set the attribute pointers before drawing, and the disposer deletes the buffer once the
 * Model is collected.
 */
package ca.fentatec.jdryad.resource;

import ca.fentatec.jdryad.render.RenderManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLContext;

public class Model {

	/**
	 * Pairs each GL index or component type with its size in bytes.
	 */
	public enum BufferDataType {
		BYTE(GL2.GL_BYTE, 1),
		UNSIGNED_BYTE(GL2.GL_UNSIGNED_BYTE, 1),
		SHORT(GL2.GL_SHORT, 2),
		UNSIGNED_SHORT(GL2.GL_UNSIGNED_SHORT, 2),
		INT(GL2.GL_INT, 4),
		UNSIGNED_INT(GL2.GL_UNSIGNED_INT, 4),
		HALF_FLOAT(GL2.GL_HALF_FLOAT, 2),
		FLOAT(GL2.GL_FLOAT, 4),
		DOUBLE(GL2.GL_DOUBLE, 8);
		
		private final int glDataType;
		private final int size;
		
		private BufferDataType(int glDataType, int size) {
			this.glDataType = glDataType;
			this.size = size;
		}
		
		public int getGLDataType() {
			return glDataType;
		}
		
		public int size() {
			return size;
		}
		
		/**
		 * For example, FLOAT at 4 bytes gives 32.
		 */
		public int sizeInBits() {
			return size * 8;
		}
		
		
	}
	
	/**
	 * Maps each primitive kind to its GL drawing mode constant.
	 */
	public enum Mode {
		POINTS(GL2.GL_POINTS),
		LINES(GL2.GL_LINES),
		LINE_LOOP(GL2.GL_LINE_LOOP),
		LINE_STRIP(GL2.GL_LINE_STRIP),
		TRIANGLES(GL2.GL_TRIANGLES),
		TRIANGLE_FAN(GL2.GL_TRIANGLE_FAN),
		TRIANGLE_STRIP(GL2.GL_TRIANGLE_STRIP);
		
		private final int glMode;
		
		private Mode(int glMode) {
			this.glMode = glMode;
		}
		
		public int getGLMode() {
			return glMode;
		}
	}
	
	///
	/// Dispose Management
	///
	private static class Disposer extends ca.fentatec.jdryad.resource.Disposer<Model> {
		
		/**
		 * Not final, because the buffer ID only exists after the disposer is registered.
		 * setModelID updates it; otherwise it would still hold 0.
		 */
		private int modelID;
		
		public Disposer(Model disposee) {
			super(disposee);
			modelID = disposee.getModelID();
		}
	
		@Override
		public void dispose() {
			GLContext oldContext = GLContext.getCurrent();
			GLAutoDrawable drawable = RenderManager.getSharedResourcesDrawable();
			drawable.getContext().makeCurrent();
			GL2 gl = drawable.getGL().getGL2();
			
			int ids[] = { modelID };
			gl.glDeleteBuffers(ids.length, ids, 0);
			
			drawable.getContext().release();
			if(oldContext != null)
				oldContext.makeCurrent();
		}
	}
	
	///
	/// Vertex Data
	///
	
	private int           modelID    = 0;
	private Mode          mode;
	private FloatBuffer   vertexData;
	private float         width;
	private float         height;
	
	///
	/// Index Data
	///
	
	private BufferDataType  indexDataType;
	private Buffer 		    indexData;

	///
	/// Dispose Management
	///
	
	private final Disposer  disposer;
	
	///
	/// Ctors
	///
	
	public Model(Mode mode, float[] vertexData, float width, float height) {
		// Array data is copied into a direct native-order buffer at 4 bytes per float. The null
		// index buffer is cast to ByteBuffer so that exactly one overload matches.
		this(mode, ByteBuffer.allocateDirect(4 * vertexData.length).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexData), (ByteBuffer)null, width, height);
	}
	
	public Model(Mode mode, float[] vertexData, byte[] indexData, float width, float height) {
		this(mode, ByteBuffer.allocateDirect(4 * vertexData.length).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexData), ByteBuffer.allocateDirect(indexData.length).order(ByteOrder.nativeOrder()).put(indexData), width, height);
	}
	
	public Model(Mode mode, float[] vertexData, short[] indexData, float width, float height) {
		// Short indices take 2 bytes each, so 6 indices need 12 bytes, and this constructor ends
		// up with UNSIGNED_SHORT as the index type.
		this(mode, ByteBuffer.allocateDirect(4 * vertexData.length).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexData), ByteBuffer.allocateDirect(2 * indexData.length).order(ByteOrder.nativeOrder()).asShortBuffer().put(indexData), width, height);
	}
	
	public Model(Mode mode, FloatBuffer vertexData, float width, float height) {
		this(mode, vertexData, (ByteBuffer)null, width, height);
	}
	
	public Model(Mode mode, FloatBuffer vertexData, ByteBuffer indexData, float width, float height) {
		this(mode, vertexData, BufferDataType.UNSIGNED_BYTE, indexData, width, height);
	}
	
	public Model(Mode mode, FloatBuffer vertexData, ShortBuffer indexData, float width, float height) {
		this(mode, vertexData, BufferDataType.UNSIGNED_SHORT, indexData, width, height);
	}
	
	private Model(Mode mode, FloatBuffer vertexData, BufferDataType indexDataType, Buffer indexData, float width, float height) {
		this.mode     = mode;
		this.vertexData = vertexData;
		this.width    = width;
		this.height   = height;
		
		this.indexDataType = indexDataType;
		this.indexData     = indexData;
		
		// Register disposer
		disposer = new Disposer(this);
		// The disposer is created before the buffer exists, so it starts with ID 0 and only picks
		// up the real ID when loadModel calls setModelID.
		Disposer.registerDisposer(disposer);

		// Create vertex buffer object
		GLContext oldContext = GLContext.getCurrent();
		// Makes the shared-resources context current so the buffer is created there, then restores
		// whatever context the caller had.
		RenderManager.getSharedResourcesDrawable().getContext().makeCurrent();
		loadModel(RenderManager.getSharedResourcesDrawable().getGL().getGL2());
		RenderManager.getSharedResourcesDrawable().getContext().release();
		if(oldContext != null)
			oldContext.makeCurrent();
	}
	
	public int getModelID() {
		return modelID;
	}
	
	protected void setModelID(int modelID) {
		this.modelID = modelID;
		disposer.modelID = modelID;
	}
	
	public float getWidth() {
		return width;
	}
	
	public float getHeight() {
		return height;
	}
	
	public Mode getMode() {
		return mode;
	}
	
	/**
	 * Rewinds first because put leaves the position at the end, which would make remaining()
	 * return 0. For example, 20 floats give 4 vertices.
	 */
	public int numVertices() {
		// each vertex = position (3 floats) + texture coords (2 floats)
		getVertexData().rewind();
		return getVertexData().remaining() / 5;
	}
	
	/**
	 * Same rewind; 20 floats give 80 bytes.
	 */
	public int numVertexDataBytes() {
		// float is 4 bytes wide
		getVertexData().rewind();
		return 4 * getVertexData().remaining();
	}
	
	public FloatBuffer getVertexData() {
		// each vertex = position (3 floats) + texture coords (2 floats)
		return vertexData;
	}
	
	/**
	 * The offsets refer to the buffer bound to GL_ARRAY_BUFFER, so bindBuffers must run first.
	 * Stride 20 is 5 floats of 4 bytes, and offset 12 skips the 3 position floats to reach the
	 * texture coordinate.
	 */
	public void enableVertexAttribArrays(GL2 gl) {
		// FIXME: Use constants, not magic numbers.
		
		// Set the vertex attribute data description
		gl.glVertexAttribPointer(0, 3, GL2.GL_FLOAT, false, 20, 0L);
		gl.glVertexAttribPointer(1, 2, GL2.GL_FLOAT, false, 20, 12L);
		
		// Enable the vertex attributes
		gl.glEnableVertexAttribArray(0);
		gl.glEnableVertexAttribArray(1);
	}
	
	public void disableVertexAttribArrays(GL2 gl) {
		// FIXME: Use constants, not magic numbers.
		
		// Disable the vertex attributes
		gl.glDisableVertexAttribArray(0);
		gl.glDisableVertexAttribArray(1);
	}
	
	/**
	 * Creates the vertex buffer object and fills it with this model's vertex data.
	 */
	protected void loadModel(GL2 gl) {
		// A nonzero ID means the buffer was already created, so this runs at most once. Only the
		// vertex data is uploaded; the index data stays in the Java buffer.
		if(getModelID() != 0)
			return;
		
		// Create vbo
		int ids[] = new int[1];
		gl.glGenBuffers(ids.length, ids, 0);
		setModelID(ids[0]); // This also sets disposer.modelID
		
		// Bind vbo
		bindBuffers(gl);
		
		// Buffer the vertex data into the vbo
		gl.glBufferData(GL2.GL_ARRAY_BUFFER, numVertexDataBytes(), getVertexData(), GL2.GL_STATIC_DRAW);
	}
	
	public void bindBuffers(GL2 gl) {
		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, getModelID());
	}
	
	public BufferDataType getIndexDataType() {
		return indexDataType;
	}
	
	public int numIndices() {
		getIndexData().rewind();
		return getIndexData().remaining();
	}
	
	/**
	 * Null index data counts as 0 bytes. Otherwise the result is element count times element size,
	 * so 6 unsigned shorts give 12.
	 */
	public int numIndexDataBytes() {
		if(getIndexData() == null)
			return 0;
		getIndexData().rewind();
		return getIndexDataType().size() * getIndexData().remaining();
	}
	
	public Buffer getIndexData() {
		return indexData;
	}
}
