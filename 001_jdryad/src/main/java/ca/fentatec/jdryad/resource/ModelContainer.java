/*
 * A mutable holder: setModel replaces the reference, and getModel returns the last one set, or
 * null before any call.
 */
package ca.fentatec.jdryad.resource;

/**
 * Holds a model.
 */
public class ModelContainer {

    private Model model;

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }
}
