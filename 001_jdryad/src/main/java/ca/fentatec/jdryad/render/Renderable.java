package ca.fentatec.jdryad.render;

import ca.fentatec.jdryad.resource.Effect;
import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.ImageContainer;
import ca.fentatec.jdryad.resource.Model;
import ca.fentatec.jdryad.resource.ModelContainer;

/**
 * Something that can be rendered.
 */
public abstract class Renderable {
    /**
     * Sentinel meaning no pass chosen yet; registerRenderable replaces it with its default pass.
     */
    public static final int UNASSIGNED_RENDER_PASS = Integer.MIN_VALUE;
    
    private final RenderManager renderManager;
    
    public Renderable(RenderManager renderManager) {
        this.imageContainer = new RenderableImageContainer(this);
        this.renderManager = renderManager;
    }
    
    /**
     * Orders by layer, then by effect hash, then by image hash; null effects or images skip that
     * check.
     */
    public boolean rendersBefore(Renderable r) {        
        if (this.getLayer() != r.getLayer()) {
            return this.getLayer() < r.getLayer();
        }
        if (this.getEffect() != null && r.getEffect() != null && this.getEffect().hashCode() != r.getEffect().hashCode()) {
            return this.getEffect().hashCode() < r.getEffect().hashCode();
        }
        if (this.getImage() != null && r.getImage() != null && this.getImage().hashCode() < r.getImage().hashCode()) {
            return true;
        }
        return false;
    }
    
    /**
     * Package-private so RenderManager can write back the pass it picked on registration.
     */
    int renderPass = UNASSIGNED_RENDER_PASS;

    public int getRenderPass() {
        return renderPass;
    }

    /**
     * Set what order to draw this renderable relative to all others in other
     * render passes.
     *
     * @param renderPass The render pass to use
     */
    public void setRenderPass(int renderPass) {
        if (this.renderPass == renderPass) {
            return;
        }
        // The sentinel is ignored, so a pass once assigned cannot be reset to unassigned.
        if (renderPass == UNASSIGNED_RENDER_PASS) {
            return;
        }
        // deregister and re-register so the renderable moves into the matching batch
        if (renderManager.isRenderableRegistered(this)) {
            renderManager.deregisterRenderable(this);
            this.renderPass = renderPass;
            renderManager.registerRenderable(this, renderPass);
        } else {
            this.renderPass = renderPass;
        }
    }

    private int layer = 0;

    public int getLayer() {
        return layer;
    }

    /**
     * Sets the layer, which determins what to draw in with the renderpass.
     *
     * @param layer
     */
    public void setLayer(int layer) {
        if (this.layer == layer) {
            return;
        }
        // Same deregister, change, re-register order as setRenderPass, so the renderable leaves
        // its old layer batch.
        if (renderManager.isRenderableRegistered(this)) {
            renderManager.deregisterRenderable(this);
            this.layer = layer;
            renderManager.registerRenderable(this, renderPass);
        } else {
            this.layer = layer;
        }
    }

    /**
     * Routes every image change, including ones made through the container, via the owner so the
     * batch stays keyed by the current image.
     */
    private static class RenderableImageContainer extends ImageContainer {
        private final Renderable owner;

        public RenderableImageContainer(Renderable owner) {
            this.owner = owner;
        }
        
        @Override
        public void setImage(Image image) {
            owner.setImageInternal(image);
        }
        
        /**
         * Bypasses the owner and sets the image directly; only used once the owner has moved the
         * renderable between batches.
         */
        void setImageInternal(Image image) {
            super.setImage(image);
        }
    
    }
    
    private Effect effect = null;
    private final RenderableImageContainer imageContainer;
    ImageContainer getImageContainer() { return imageContainer; }
    private final ModelContainer modelContainer = new ModelContainer();

    public Image getImage() {
        return imageContainer.getImage();
    }

    /**
     * Sets the image
     *
     * @param image
     */
    public void setImage(Image image) {
        this.imageContainer.setImage(image);
    }

    private void setImageInternal(Image image) {
        // Compares by reference, so an equal but distinct image still triggers a re-register.
        if (imageContainer.getImage() == image) {
            return;
        }
        if (renderManager.isRenderableRegistered(this)) {
            renderManager.deregisterRenderable(this);
            this.imageContainer.setImageInternal(image);
            renderManager.registerRenderable(this, renderPass);
        } else {
            this.imageContainer.setImageInternal(image);
        }
    }

    public Model getModel() {
        return this.modelContainer.getModel();
    }

    /**
     * Sets the model.
     * 
     * @param model
     */
    public void setModel(Model model) {
        this.modelContainer.setModel(model);
    }

    public Effect getEffect() {
        return effect;
    }

    /**
     * Sets the Effect, which determines how to do draw the image.
     *
     * @param effect
     */
    public void setEffect(Effect effect) {
        // Reference comparison; an effect is a batch key, so any change moves the renderable into
        // another batch.
        if (this.effect == effect) {
            return;
        }
        if (renderManager.isRenderableRegistered(this)) {
            renderManager.deregisterRenderable(this);
            this.effect = effect;
            renderManager.registerRenderable(this, renderPass);
        } else {
            this.effect = effect;
        }
    }

    /**
     * Render the Image/Model using the specified Renderer.
     *
     * @param renderer The renderer to use
     */
    public abstract void render(Renderer renderer);
}
