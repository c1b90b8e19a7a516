/*
 * Models a 2D map as Map properties (background colour, gravity, grid flag, active camera index)
 * plus ordered lists of layers and cameras. Each change to either list fires a property change
 * named for that list. Layer order can be rebuilt from a permutation, which the XML reader does
 * with the indices stored in the file. Removing a camera shifts the active camera index to follow
 * the removal.
 */
package com.weltelix.map2ddata;

import com.weltelix.projectdata.Map;
import com.weltelix.projectdata.PropertyUtils;

import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class Map2D extends Map {

    //
    // Constants
    //
    public static final String     PROP_BG_COLOR			= "bgColor",
                                   PROP_GRAVITY             = "gravity",
                                   PROP_LAYERS		        = "layers",
                                   PROP_JOINTS            	= "joints",
                                   PROP_CAMERAS             = "cameras",
                                   PROP_ACTIVE_CAMERA_INDEX = "activeCameraIndex",
                                   PROP_GRID_ENABLED        = "gridEnabled";

    //
    // Data
    //
    private ArrayList<Layer>	   layers	            =
            new ArrayList<Layer>();
	/**
	 * Cameras are kept in order; the active one is chosen by the active camera index property, not
	 * by a flag on the camera.
	 */
	private ArrayList<Camera>   cameras             =
			new ArrayList<Camera>();

    //
    //	Constructors
    //
	public Map2D() {
		init();
	}

    public Map2D(String name) {
        super(name);
        init();
    }

    //
    // Implementation
    //
    private void init() {
        setProperty(PROP_BG_COLOR, new Vector3f(0.0f, 0.0f, 0.0f));
        setProperty(PROP_GRAVITY, new Vector2f(0,0));
        setProperty(PROP_GRID_ENABLED, false);
    }

    public ArrayList<Layer> getLayers() {
        return layers;
    }

    public void setLayers(ArrayList<Layer> value) {
        if(this.layers != value) {
            ArrayList<Layer> oldValue = this.layers;
            this.layers = value;
            propertySupport.firePropertyChange(PROP_LAYERS, oldValue,
                    this.layers);
        }
    }

    public void addLayer(Layer layer) {
        if(!layers.contains(layer)) {
            layers.add(layer);
            // A null old value makes the event fire even though the same list object is passed as
            // the new value.
            propertySupport.firePropertyChange(PROP_LAYERS, null, layers);
        }
    }

    public void addLayer(int index, Layer layer) {
        if(!layers.contains(layer)) {
            layers.add(index, layer);
            propertySupport.firePropertyChange(PROP_LAYERS, null, layers);
        }
    }

    public void removeLayer(Layer layer) {
        if(layers.contains(layer)) {
            layers.remove(layer);
            propertySupport.firePropertyChange(PROP_LAYERS, null, layers);
        }
    }

    public void reorderLayers(int[] perm) {
        Layer[] reordered = new Layer[layers.size()];
        for(int i = 0; i < perm.length; i++) {
            int j = perm[i];
            reordered[j] = layers.get(i);
        }
        layers.clear();
        layers.addAll(Arrays.asList(reordered));
        propertySupport.firePropertyChange(PROP_LAYERS, null, layers);
    }

    /**
     * Applies the same permutation as the int[] form, unboxing each Integer, as the XML reader
     * needs for the indices it collects in a list; a null element throws NullPointerException on
     * unboxing.
     */
    public void reorderLayers(Integer[] perm) {
        Layer[] reordered = new Layer[layers.size()];
        for(int i = 0; i < perm.length; i++) {
            int j = perm[i];
            reordered[j] = layers.get(i);
        }
        layers.clear();
        layers.addAll(Arrays.asList(reordered));
        propertySupport.firePropertyChange(PROP_LAYERS, null, layers);
    }

	public ArrayList<Camera> getCameras() {
		return cameras;
	}

	public void setCameras(ArrayList<Camera> value) {
		if(this.cameras != value) {
			ArrayList<Camera> oldValue = this.cameras;
			this.cameras = value;
			propertySupport.firePropertyChange(PROP_CAMERAS, oldValue,
                    this.cameras);
		}
	}

	public void addCamera(Camera camera) {
		if(!cameras.contains(camera)) {
			cameras.add(camera);
			propertySupport.firePropertyChange(PROP_CAMERAS, null, cameras);
		}
	}

	public void removeCamera(Camera camera) {
		if(cameras.contains(camera)) {
			// The active index keeps to its camera, or to the one before it when the last camera
			// goes.
			int index = cameras.indexOf(camera);
			// Worked case: cameras [A,B,C] with active 2; removing B (index 1) gives 2 > 1, so
			// active becomes 1, still C. Removing C instead gives index 2, and active equals the
			// new size 2, so active becomes 1, B. Removing the only camera sets 0.
			int activeIndex = PropertyUtils.getPropertyInt(this, PROP_ACTIVE_CAMERA_INDEX);
			cameras.remove(camera);
			if(activeIndex > index || activeIndex == cameras.size()) {
				setProperty(PROP_ACTIVE_CAMERA_INDEX, Math.max(activeIndex - 1, 0));
			}
			propertySupport.firePropertyChange(PROP_CAMERAS, null, cameras);
		}
	}

	public Camera getActiveCamera() {
		Camera result = null;
		// With no cameras the result is null and the index is never read.
		if(!cameras.isEmpty()) {
			int index = PropertyUtils.getPropertyInt(this,
                    PROP_ACTIVE_CAMERA_INDEX);
			result = cameras.get(index);
		}
		return result;
	}

	public boolean isActiveCamera(Camera camera) {
		// Compares by identity, so a null camera counts as active when the map has no cameras.
		return camera == getActiveCamera();
	}
}
