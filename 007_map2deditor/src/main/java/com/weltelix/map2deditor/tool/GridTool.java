/*
 * Draws a grid of lines over the part of the plane z = zPos that the canvas shows, and keeps the
 * grid's on/off state, spacing and color in step with map and project settings. setMap stores the
 * map and project, listens for property changes on both and calls init. init reads each setting
 * from the map first, falls back to the project, and passes the result to a StringUtils parser
 * with a default. Any later property change runs init again. render draws only while enabled is
 * true; that flag starts false and is changed by init or setEnabled.
 */
package com.weltelix.map2deditor.tool;

import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.utils.MathUtils;

import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.Game;
import com.weltelix.projectexplorer.api.SMEDProject;
import com.weltelix.utils.StringUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JToggleButton;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * This tool displays the grid and allows the user to toggle the grid with a button.
 * 
 */
public class GridTool extends Tool implements PropertyChangeListener {

    // --------------------------------------------------------------------------------------------
    // Public Constants
    // --------------------------------------------------------------------------------------------

    public final Vector4f defaultColor = new Vector4f(1.0f, 1.0f, 1.0f, 0.5f);
    
    // ============================================================================================
    //  Private fields
    // ============================================================================================

    private final Game game;
    /**
     * Toggle button that init sets to match the enabled flag; setEnabled does not touch it.
     */
    private final JToggleButton button;
    private SMEDProject project;
    private Map2D map = null;
    private boolean enabled = false;
    /**
     * Grid spacing in world units; render divides by it to count and snap lines.
     */
    private float spacing = 1.0f;
    /**
     * Depth of the plane the grid is drawn on; render projects the window corners onto this plane.
     */
    private float zPos = 0.0f;
    /**
     * RGB and alpha are stored apart because renderLine takes them as separate arguments; both
     * start from the white, half-transparent defaultColor.
     */
    private Vector3f color = new Vector3f(defaultColor.x, defaultColor.y,
            defaultColor.z);
    private float alpha = defaultColor.w;

    // ============================================================================================
    //  Constructors
    // ============================================================================================

    /**
     * Constructor.
     * @param game The game
     * @param button The button to enable/disable the grid
     */
    public GridTool(Game game, JToggleButton button) {
        super(game.getRenderManager());
        this.project = null;
        this.game = game;
        this.button = button;
    }

    // --------------------------------------------------------------------------------------------
    // Implement Tool base
    // --------------------------------------------------------------------------------------------

    @Override
    public void activate() {}

    @Override
    public void deactivate() {}
    
    // --------------------------------------------------------------------------------------------
    // Game Logic
    // --------------------------------------------------------------------------------------------

    @Override
    public void update(double elapsedTime) {}
    
    // --------------------------------------------------------------------------------------------
    // Renderer
    // --------------------------------------------------------------------------------------------

    public void render(Renderer r) {
        if (enabled) {
            // The canvas corners are turned into rays and intersected with the grid plane, giving
            // the visible world rectangle from topLeft to botRight.
            Vector2f windowTL = new Vector2f(r.getCanvasScreenPosition().x, r.getCanvasScreenPosition().y);
            Vector3f topLeft = MathUtils.rayPointAtZ(game.getRenderManager().getCamera().screenSpaceToPosition(windowTL),
                    game.getRenderManager().getCamera().screenSpaceToRayDirection(windowTL), this.zPos);
            Vector2f windowBR = new Vector2f(windowTL.x + r.getCoordinateSystem().getWidth(), windowTL.y
                    + r.getCoordinateSystem().getHeight());
            Vector3f botRight = MathUtils.rayPointAtZ(game.getRenderManager().getCamera().screenSpaceToPosition(windowBR),
                    game.getRenderManager().getCamera().screenSpaceToRayDirection(windowBR), this.zPos);

            // Each count includes one extra line: a visible height of 7.4 at spacing 1 gives (int)
            // 7.4 + 1 = 8 rows.
            int rows = (int) ((topLeft.y - botRight.y) / spacing) + 1;
            int cols = (int) ((botRight.x - topLeft.x) / spacing) + 1;

            // The int cast truncates toward zero, so topLeft.y of 5.3 snaps to 5.0 and -2.7 snaps
            // to -2.0. Row lines start at the window's left edge, and column lines start at its
            // top edge.
            Vector3f rowStart = new Vector3f(topLeft.x, ((int) (topLeft.y / spacing)) * spacing, this.zPos);
            Vector3f colStart = new Vector3f(((int) (topLeft.x / spacing)) * spacing, topLeft.y, this.zPos);
            // Row lines end cols spacings past the first snapped column, and column lines end rows
            // spacings below the first snapped row, so lines can run past the window edge.
            float rowEnd = colStart.x + cols * spacing;
            float colEnd = rowStart.y - rows * spacing;
            Vector3f end = new Vector3f();

            for (int i = 0; i < rows; i++) {
                end.set(rowEnd, rowStart.y, this.zPos);
                r.renderLine(rowStart, end, 1.0f, color, alpha);
                // Each row steps down by one spacing; set overwrites all three components, so x
                // resets to topLeft.x.
                rowStart.set(topLeft.x, rowStart.y - spacing, this.zPos);
            }
            for (int i = 0; i < cols; i++) {
                end.set(colStart.x, colEnd, this.zPos);
                r.renderLine(colStart, end, 1.0f, color, alpha);
                // Each column steps right by one spacing, and y resets to topLeft.y.
                colStart.set(colStart.x + spacing, topLeft.y, this.zPos);
            }
        }
    }

    // ============================================================================================
    //  Public Methods
    // ============================================================================================

    /**
     * Set the map and project that this tool operates on.
     * @param project The SMEDProject object that corresponds to the map object that the map editor is
     *     rendering
     * @param map The map to operate on
     */
    public void setMap(SMEDProject project, Map2D map) {
        // project and map must be non-null. Listeners are added to both before init, so later
        // edits to either run init again.
        this.project = project;
        this.map = map;
        this.project.getProperties().addWeakPropertyChangeListener(this, false);
        this.map.addWeakPropertyChangeListener(this, false);
        init();
    }

    /**
     * Set the zPos to render this grid at
     * @param zPos The zPos
     */
    public void setzPos(float zPos) {
        // Takes effect on the next render call.
        this.zPos = zPos;
    }
    
    // ============================================================================================
    //  Private Methods
    // ============================================================================================

    private void init() {
        // A value in the map overrides the project's; the project is consulted only when the map
        // returns null.
        String enabledStr = (String) map.getProperty("gridEnabled");
        if (enabledStr == null) {
            enabledStr = (String) project.getProperty("gridEnabled");
        }
        // false is passed as the default when the string does not give a boolean.
        enabled = StringUtils.parseBoolean(enabledStr, false);
        // The button is changed only when it disagrees, keeping the toggle in step with the stored
        // setting.
        if (button.isSelected() != enabled) {
            button.setSelected(enabled);
        }

        String spacingStr = (String) map.getProperty("gridSpacing");
        if (spacingStr == null) {
            spacingStr = (String) project.getProperty("gridSpacing");
        }
        // 1.0 is passed as the default spacing.
        spacing = StringUtils.parseFloat(spacingStr, 1.0f);

        String colorStr = (String) map.getProperty("gridColor");
        if (colorStr == null) {
            colorStr = (String) project.getProperty("gridColor");
        }
        // The parsed color carries alpha in w; defaultColor is passed as the fallback.
        Vector4f colorWithAlpha = StringUtils.parseVector4f(colorStr, defaultColor);
        color.set(colorWithAlpha.x, colorWithAlpha.y, colorWithAlpha.z);
        alpha = colorWithAlpha.w;
    }
    
    /**
     * @param enabled The grid will be displayed if enabled is true
     */
    public void setEnabled(boolean enabled) {
        // Changes only the flag that render reads; the button and the stored properties are left
        // as they are.
        this.enabled = enabled;
    }
    
    // ============================================================================================
    //  PropertyChangeListener implementation
    // ============================================================================================

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any property change on the map or project rereads all three settings, whatever the
        // property name.
        init();
    }
}
