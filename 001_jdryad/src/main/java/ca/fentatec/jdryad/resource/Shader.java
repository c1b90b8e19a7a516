/*
 * Wraps an OpenGL shader object created in the shared resource context. ShaderManager hands a
 * Factory to ResourceManager, which calls it to read a source file, create and compile a shader of
 * the Factory's current ShaderType, and wrap the resulting ID in a Shader. Each new Shader
 * registers a Disposer whose dispose() later deletes that ID. GL calls here are made with the
 * shared drawable's context current, and whatever context was current before is made current again
 * afterwards.
 */
package ca.fentatec.jdryad.resource;

import ca.fentatec.jdryad.Game;
import ca.fentatec.jdryad.render.RenderManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLContext;

public class Shader
{
    public enum ShaderType
    {
        GL_FRAGMENT_SHADER(GL2.GL_FRAGMENT_SHADER),
        GL_VERTEX_SHADER(GL2.GL_VERTEX_SHADER);
        
        /**
         * The OpenGL enum value passed to glCreateShader for this type.
         */
        final int glShaderType;
        
        ShaderType(int glShaderType)
        {
            this.glShaderType = glShaderType;
        }
    }
    
    static class Factory implements ResourceFactory<Shader>
    {
        private ShaderType shaderType;
        
        public Factory(Game game, ShaderType shaderType)
        {
            this.shaderType = shaderType;
        }
        
        
        public ShaderType getShaderType()
        {
            return shaderType;
        }
        
        public void setShaderType(ShaderType shaderType)
        {
            this.shaderType = shaderType;
        }
        
        
        @Override
        public Shader loadResource(String path)
        {
            // Remembering the caller's context lets the shared context be borrowed and then handed
            // back; if no context was current, none is current on return.
            GLContext oldContext = GLContext.getCurrent();
            GLAutoDrawable drawable = RenderManager.getSharedResourcesDrawable();
            drawable.getContext().makeCurrent();
            GL2 gl = drawable.getGL().getGL2();
            
            int shaderID = gl.glCreateShader(shaderType.glShaderType);
            
            // glCreateShader returns 0 on failure; returning null then keeps ResourceManager from
            // caching an entry.
            if (shaderID == 0)
            {
                drawable.getContext().release();
                if (oldContext != null)
                {
                    oldContext.makeCurrent();
                }
                return null;
            }
            
            try
            {
                // The whole file becomes one source string decoded with the default charset; a
                // null lengths array lets GL use each string in full.
                gl.glShaderSource(shaderID, 1, new String[] { new String(Files.readAllBytes(Paths.get(path))) }, null);
                gl.glCompileShader(shaderID);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace(System.err);
                // Deleting here still runs with the shared context current, because the finally
                // block releases it only after this.
                gl.glDeleteShader(shaderID);
                return null;
            }
            finally
            {
                drawable.getContext().release();
                if (oldContext != null)
                {
                    oldContext.makeCurrent();
                }
            }
            
            return new Shader(shaderType, shaderID);
        }
        
        @Override
        public Shader loadResource(Shader resource, String path)
        {
            return null;
        }
    }
    
    
    private static class Disposer extends ca.fentatec.jdryad.resource.Disposer<Shader>
    {
        private final int shaderID;
        
        public Disposer(Shader disposee)
        {
            super(disposee);
            // The ID is copied so that dispose() reads it from this object rather than from the
            // Shader.
            this.shaderID = disposee.shaderID;
        }
        
        
        @Override
        public void dispose()
        {
            GLContext oldContext = GLContext.getCurrent();
            GLAutoDrawable drawable = RenderManager.getSharedResourcesDrawable();
            drawable.getContext().makeCurrent();
            GL2 gl = drawable.getGL().getGL2();
            gl.glDeleteShader(shaderID);
            drawable.getContext().release();
            if (oldContext != null)
            {
                oldContext.makeCurrent();
            }
        }
    }
    
    
    private final ShaderType shaderType;
    private final int shaderID;
    
    
    Shader(ShaderType shaderType, int shaderID)
    {
        this.shaderType = shaderType;
        this.shaderID = shaderID;
        Disposer.registerDisposer(new Disposer(this));
    }
    
    
    public ShaderType getShaderType()
    {
        return shaderType;
    }
    
    
    protected int getShaderID()
    {
        return shaderID;
    }
}
