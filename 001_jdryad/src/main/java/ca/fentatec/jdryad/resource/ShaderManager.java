package ca.fentatec.jdryad.resource;

import ca.fentatec.jdryad.Game;

/**
 * Caches shaders by canonical path, loading them through a Shader.Factory of the given type.
 */
public class ShaderManager extends ResourceManager<Shader>
{
    public ShaderManager(Game game, Shader.ShaderType effectType)
    {
        super(new Shader.Factory(game, effectType));
    }
}
