package se.pelrabex.mt.drawables;

import java.awt.Color;

/**
 * The drawable of a swimlane: a rectangle holding the symbols of a lane. The
 * modeling canvas knows swimlanes by this class's name, and snaps symbols to
 * them without a gap.
 */
class SwimlaneDrawable extends ShapeDrawable {

    SwimlaneDrawable(String id, Color fill, Color border, float borderWidth) {
        super(id, Kind.RECTANGLE, fill, border, borderWidth);
    }
}
