/*
 * Compiles and links a GLSL 1.10 program that draws a texture, or only a tint when no image is
 * set, with an overall alpha. The constructor builds both shaders from the embedded sources in the
 * drawable's context, links the program the superclass created and caches the uniform locations.
 * init then uploads the superclass's state into those locations each time use binds the program.
 */
package ca.fentatec.jdryad.resource;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLContext;

public class BasicEffect extends Effect {
	
	/**
	 * Vertex stage: transforms the position by the MVP matrix and maps the texture coordinate as
	 * coord * scale + offset, so coord (1,1) with scale (0.5,0.5) and offset (0.5,0) samples at
	 * (1.0,0.5).
	 */
	private static final String BASIC_VERTEX_SHADER_CODE = 
			"#version 110\n" +
			"\n" +
			"// input\n" +
			"attribute vec3 i_vertPos;\n" +
			"attribute vec2 i_texCoord;\n" +
			"uniform mat4 u_mvpMatrix;\n" +
			"uniform vec2 u_texOffset;\n" +
			"uniform vec2 u_texScale;\n" +
			"\n" +
			"// output\n" +
			"varying vec2 v_texCoord;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"\tgl_Position = u_mvpMatrix * vec4(i_vertPos, 1.0);\n" +
			"   \n" +
			"   v_texCoord = (i_texCoord * u_texScale) + u_texOffset;\n" +
			"}\n";
	
	/**
	 * Fragment stage: u_colorOnly of 1 turns the texel into opaque black, because rgb minus 1
	 * clamps to 0 and alpha plus 1 clamps to 1, so only the tint shows. The tint is added scaled
	 * by its own alpha and the texel alpha, so tint (1,0,0,0.5) on that black gives rgb (0.5,0,0).
	 * Finally every channel, alpha included, is multiplied by u_alpha.
	 */
	private static final String BASIC_FRAGMENT_SHADER_CODE = 
			"#version 110\n" +
			"\n" +
			"varying vec2 v_texCoord;\n" +
			"uniform sampler2D s_texture;\n" +
			"uniform vec4 u_tint;\n" +
			"uniform float u_alpha;\n" +
			"uniform float u_colorOnly;\n" +
			"\n" +
			"const float c_zero = 0.0;\n" +
			"const float c_one  = 1.0;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"    vec4 color = texture2D(s_texture, v_texCoord);\n" +
			"    \n" +
			"    color.rgb -= u_colorOnly;\n" +
			"    color.a += u_colorOnly;\n" +
			"    color.rgba = clamp(color.rgba, c_zero, c_one);\n" +
			"    \n" +
			"    color.rgb += (u_tint.rgb * u_tint.a * color.a);\n" +
			"    color.rgb = clamp(color.rgb, c_zero, c_one);\n" +
			"    \n" +
			"    color *= u_alpha;\n" +
			"    \n" +
			"    gl_FragColor = color;\n" +
			"}\n";
	
	private static class BasicShader extends Shader {
		private BasicShader(Shader.ShaderType shaderType, int shaderID) {
			super(shaderType, shaderID);
		}

		/**
		 * Returns null when glCreateShader yields 0. Otherwise it compiles the source, prints the
		 * compile status and any info log, and returns the wrapper whatever the status.
		 */
		public static BasicShader createBasicShader(GL2 gl, Shader.ShaderType shaderType, String shaderCode) {
			int shaderID = gl.glCreateShader(shaderType.glShaderType);
			
			if(shaderID == 0)
				return null;
			
			gl.glShaderSource(shaderID, 1, new String[] {shaderCode}, null);
			gl.glCompileShader(shaderID);
			
		    int[] compileStatus = new int[1];
		    gl.glGetShaderiv(shaderID, GL2.GL_COMPILE_STATUS, compileStatus, 0);
		    System.out.println("Compile Status: " + compileStatus[0]);
		    
		    int[] logLength = new int[1];
		    gl.glGetShaderiv(shaderID, GL2.GL_INFO_LOG_LENGTH, logLength, 0);
		    if(logLength[0] > 0) {
		    	byte[] infoLog = new byte[logLength[0]];
		    	gl.glGetShaderInfoLog(shaderID, logLength[0], null, 0, infoLog, 0);
		    	System.out.println("Log:\n" + new String(infoLog));
		    }
			
			return new BasicShader(shaderType, shaderID);
		}
	}
	
	private final int tintLoc;
	private final int alphaLoc;
	private final int mvpMatrixLoc;
	private final int texOffsetLoc;
	private final int texScaleLoc;
	private final int texSamplerLoc;
	private final int colorOnlyLoc;
	
	public BasicEffect(GLAutoDrawable drawable) {
		super(drawable);
		
		// The superclass constructor already released the drawable's context, so it is made
		// current again here and the caller's context is restored at the end.
		GLContext oldContext = GLContext.getCurrent();
		drawable.getContext().makeCurrent();
		GL2 gl = drawable.getGL().getGL2();
		
		// Attach Vertex Shader
		attachShader(gl, BasicShader.createBasicShader(drawable.getGL().getGL2(), Shader.ShaderType.GL_VERTEX_SHADER, BASIC_VERTEX_SHADER_CODE));
		
		// Attach Fragment Shader
		attachShader(gl, BasicShader.createBasicShader(drawable.getGL().getGL2(), Shader.ShaderType.GL_FRAGMENT_SHADER, BASIC_FRAGMENT_SHADER_CODE));
		
		// Link Program
		linkProgram(gl);
		
		// Link status and log are only printed. The uniform lookups below need the linked program,
		// since GL assigns uniform locations at link time and returns -1 for names that are not
		// active.
		int[] linkStatus = new int[1];
	    gl.glGetProgramiv(getProgramID(), GL2.GL_LINK_STATUS, linkStatus, 0);
	    System.out.println("Link Status: " + linkStatus[0]);
	    
	    int[] logLength = new int[1];
	    gl.glGetProgramiv(getProgramID(), GL2.GL_INFO_LOG_LENGTH, logLength, 0);
	    if(logLength[0] > 0) {
	    	byte[] infoLog = new byte[logLength[0]];
	    	gl.glGetProgramInfoLog(getProgramID(), logLength[0], null, 0, infoLog, 0);
	    	System.out.println("Log:\n" + new String(infoLog));
	    }
	    
	    // Get Uniform Locations
	    tintLoc         = gl.glGetUniformLocation(getProgramID(), "u_tint");
	    alphaLoc        = gl.glGetUniformLocation(getProgramID(), "u_alpha");
	    colorOnlyLoc    = gl.glGetUniformLocation(getProgramID(), "u_colorOnly");
	    mvpMatrixLoc    = gl.glGetUniformLocation(getProgramID(), "u_mvpMatrix");
	    texOffsetLoc    = gl.glGetUniformLocation(getProgramID(), "u_texOffset");
	    texScaleLoc     = gl.glGetUniformLocation(getProgramID(), "u_texScale");
	    texSamplerLoc   = gl.glGetUniformLocation(getProgramID(), "s_texture");
		
		drawable.getContext().release();
		if(oldContext != null)
			oldContext.makeCurrent();
	}
	
	/**
	 * Runs right after glUseProgram. s_texture is fixed to texture unit 0, and u_colorOnly is 1
	 * when no image is set, so the shader ignores the texel.
	 */
	@Override
	public void init(GL2 gl) {
		gl.glUniform4fv(tintLoc, 1, getTint(), 0);
		gl.glUniform1f(alphaLoc, getAlpha());
		gl.glUniformMatrix4fv(mvpMatrixLoc, 1, false, getMVPMatrix(), 0);
		gl.glUniform2fv(texOffsetLoc, 1, getTextureOffset(), 0);
		gl.glUniform2fv(texScaleLoc, 1, getTextureScale(), 0);
		gl.glUniform1i(texSamplerLoc, 0);
		gl.glUniform1f(colorOnlyLoc, getImage() == null ? 1f : 0f);
	}
}
