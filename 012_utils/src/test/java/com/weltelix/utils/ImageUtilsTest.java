/*
 * Checks that a thumbnail of an image with no predefined BufferedImage type still keeps its
 * proportions: a 400 by 200 source is expected to give 100 by 50, the same 2:1 ratio.
 */
package com.weltelix.utils;

import static org.junit.Assert.assertEquals;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import org.junit.Test;

public class ImageUtilsTest {

    @Test
    public void thumbnailOfACustomTypeImageKeepsTheAspectRatio() {
        // A component colour model with alpha and 16-bit unsigned samples matches none of the
        // predefined image types.
        ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false,
                Transparency.TRANSLUCENT, DataBuffer.TYPE_USHORT);
        BufferedImage bi = new BufferedImage(cm, cm.createCompatibleWritableRaster(400, 200), false, null);
        // Guards the premise, so the test really exercises the custom-type case.
        assertEquals(BufferedImage.TYPE_CUSTOM, bi.getType());

        BufferedImage thumbnail = ImageUtils.createThumbnail(bi);

        assertEquals(100, thumbnail.getWidth());
        assertEquals(50, thumbnail.getHeight());
    }
}
