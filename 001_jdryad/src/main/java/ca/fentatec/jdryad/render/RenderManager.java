/*
 * Keeps registered renderables in nested maps keyed by render pass, then layer, then effect, then
 * image, with a set of renderables at the bottom, so each pass can be drawn grouped by effect and
 * image. Registering creates any missing level on the way down and writes the chosen pass back
 * onto the renderable. Lookups and removal use the renderable's current keys, which is why
 * Renderable's setters deregister before changing a key and re-register after. Deregistering a
 * single renderable only removes it from its bottom set, leaving empty levels in place. A renderer
 * must be set before clear or render is called.
 */
package ca.fentatec.jdryad.render;

import ca.fentatec.jdryad.resource.Effect;
import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.trielib.CompressedIntTrieMap;
import ca.fentatec.trielib.LinkedTrieHashSet;
import ca.fentatec.trielib.TrieHashMap;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLProfile;
import javax.vecmath.Vector4f;

/**
 * Holds all registered Renderables, and manages layering.
 */
public class RenderManager {

    /**
     * Bottom level of the nesting: each image maps to the set of renderables drawn with it.
     */
    private static class ImageBatch extends TrieHashMap<Image, LinkedTrieHashSet<Renderable>> {}

    private static class EffectBatch extends TrieHashMap<Effect, ImageBatch> {}

    private static class LayerBatch extends CompressedIntTrieMap<EffectBatch> {}

    private static class RenderPassBatch extends CompressedIntTrieMap<LayerBatch> {}

    /**
     * Root of the nesting: pass, then layer, then effect, then image, then the renderable set.
     */
    private final RenderPassBatch renderables = new RenderPassBatch();

    private static final GLAutoDrawable sharedResourcesDrawable;

    static {
        
        GLCapabilities sharedGLCapabilties = new GLCapabilities(GLProfile.get(GLProfile.GL2));
        // One hidden GL2 drawable is created at class load and is returned to every caller of
        // getSharedResourcesDrawable.
        sharedResourcesDrawable = GLDrawableFactory.getFactory(sharedGLCapabilties.getGLProfile()).createDummyAutoDrawable(null, true, sharedGLCapabilties, null);
        // Calling display once makes the dummy drawable perform its first draw during class
        // loading, before any caller gets it.
        sharedResourcesDrawable.display();
    }
    
    public static GLAutoDrawable getSharedResourcesDrawable() {
        return sharedResourcesDrawable;
    }
    
    private Renderer renderer;
    private Camera camera;

    public RenderManager() {
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Sums the sizes of the bottom sets, and empty sets left by deregistration add zero; for
     * example, two images under one effect holding 3 and 1 renderables count as 4.
     */
    public int countNumRenderables() {
        int count = 0;
        for (int renderPass : renderables.keySet()) {
            for (int layer : renderables.get(renderPass).keySet()) {
                for (Effect effect : renderables.get(renderPass).get(layer).keySet()) {
                    for (Image image : renderables.get(renderPass).get(layer).get(effect).keySet()) {
                        count += renderables.get(renderPass).get(layer).get(effect).get(image).size();
                    }
                }
            }
        }
        return count;
    }

    /**
     * Each level is checked with the renderable's current pass, layer, effect and image. Once one
     * of these changes, the renderable is reported as unregistered even if it still sits in its
     * old set.
     */
    public boolean isRenderableRegistered(Renderable r) {
        if (!renderables.containsKey(r.getRenderPass())) {
            return false;
        }
        if (!renderables.get(r.getRenderPass()).containsKey(r.getLayer())) {
            return false;
        }
        if (!renderables.get(r.getRenderPass()).get(r.getLayer()).containsKey(r.getEffect())) {
            return false;
        }
        if (!renderables.get(r.getRenderPass()).get(r.getLayer()).get(r.getEffect()).containsKey(r.getImage())) {
            return false;
        }
        if (!renderables.get(r.getRenderPass()).get(r.getLayer()).get(r.getEffect()).get(r.getImage()).contains(r)) {
            return false;        
        }
        return true;
    }

    /**
     * Register a renderable (equivalent to registerRenderable(r, 0)).
     *
     * @param r
     */
    public void registerRenderable(Renderable r) {
        registerRenderable(r, 0);
    }

    /**
     * Register a renderable, assigning it to defaultRenderPass if its renderPass
     * isn't set.
     *
     * @param r
     * @param defaultRenderPass The render pass renderable should use if it
     * hasn't set one yet
     */
    public void registerRenderable(Renderable r, int defaultRenderPass) {
        int renderPass;
        // A renderable with no pass yet (Integer.MIN_VALUE) takes the default; for example, a
        // default of 2 files it under pass 2.
        if (r.getRenderPass() == Renderable.UNASSIGNED_RENDER_PASS) {
            renderPass = defaultRenderPass;
        } else {
            renderPass = r.getRenderPass();
        }
        if (!renderables.containsKey(renderPass)) {
            renderables.put(renderPass, new LayerBatch());
        }
        if (!renderables.get(renderPass).containsKey(r.getLayer())) {
            renderables.get(renderPass).put(r.getLayer(), new EffectBatch());
        }
        if (!renderables.get(renderPass).get(r.getLayer()).containsKey(r.getEffect())) {
            renderables.get(renderPass).get(r.getLayer()).put(r.getEffect(), new ImageBatch());
        }
        if (!renderables.get(renderPass).get(r.getLayer()).get(r.getEffect()).containsKey(r.getImage())) {
            renderables.get(renderPass).get(r.getLayer()).get(r.getEffect()).put(r.getImage(), new LinkedTrieHashSet<Renderable>());
        }
        renderables.get(renderPass).get(r.getLayer()).get(r.getEffect()).get(r.getImage()).add(r);   
        // Writing the pass back means later lookups and deregistration use the same key that was
        // used to store the renderable.
        r.renderPass = renderPass;
    }

    public void deregisterRenderable(Renderable r) {
        // Does nothing if any level is missing for the renderable's current keys.
        if (renderables.containsKey(r.getRenderPass())
                && renderables.get(r.getRenderPass()).containsKey(r.getLayer())
                && renderables.get(r.getRenderPass()).get(r.getLayer()).containsKey(r.getEffect())
                && renderables.get(r.getRenderPass()).get(r.getLayer()).get(r.getEffect()).containsKey(r.getImage())) {
            renderables.get(r.getRenderPass()).get(r.getLayer()).get(r.getEffect()).get(r.getImage()).remove(r);
        }
    }

    public void deregisterRenderablesInPass(int renderPass) {
        if (renderables.containsKey(renderPass)) {
            // Keeps the pass key and the renderables' own renderPass values, and empties only the
            // layers under that pass.
            renderables.get(renderPass).clear();
        }
    }

    public void deregisterAllRenderables() {
        renderables.clear();
    }

    public void clear(Vector4f color) {
        // Forwards to the current renderer, so a null renderer throws NullPointerException.
        renderer.clear(color);
    }

    public void render() {
        render(0);
    }

    public void render(int renderPass) {
        // A pass that has never been registered returns without making any renderer call.
        if (!renderables.containsKey(renderPass)) {
            return;
        }
        for (int layer : renderables.get(renderPass).keySet()) {
            for (Effect effect : renderables.get(renderPass).get(layer).keySet()) {
                // Each effect within a layer gets its own begin/end pair, so one effect used in
                // two layers is begun twice.
                renderer.begin(effect); //TODO: getcomponents and sort by these as well
                for (Image image : renderables.get(renderPass).get(layer).get(effect).keySet()) {
                    for (Renderable r : renderables.get(renderPass).get(layer).get(effect).get(image)) {
                        r.render(renderer);
                    }
                }
                renderer.end();
            }
        }
    }
}
