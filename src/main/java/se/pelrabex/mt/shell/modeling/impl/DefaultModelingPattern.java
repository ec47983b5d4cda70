package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Lays out vertices along one line by cycling through a pattern of sizes until the given space is
 * used up.
 */
class DefaultModelingPattern {

    /**
     * One pattern element: the variant to emit and the size its vertex takes.
     */
    public static class VariantDimension {

        private final SymbolVariant variant;
        private final Dimension dimension;


        public VariantDimension(SymbolVariant variant, Dimension dimension) {
            this.variant = variant;
            this.dimension = dimension;
        }

        public SymbolVariant getVariant() {
            return variant;
        }

        public Dimension getDimension() {
            return dimension;
        }

    }

    /**
     * One generated vertex: its variant and its bounds within the filled space.
     */
    public static class SemiVertex {

        private final SymbolVariant vertexVariant;

        private final Rectangle vertexBounds;


        public SemiVertex(SymbolVariant vertexVariant, Rectangle vertexBounds) {
            this.vertexVariant = vertexVariant;
            this.vertexBounds = vertexBounds;
        }

        public Rectangle getVertexBounds() {
            return vertexBounds;
        }

        public SymbolVariant getVertexVariant() {
            return vertexVariant;
        }

    }

    /**
     * Generates new lazy generator to fills rectangular space with vertices,
     * using supplied pattern.
     *
     * @param pattern       pattern, which is understood as repeatebale sequence
     *                      of variant dimension pairs
     * @param neverEndOn    variant, which is never allowed to be the last
     *                      occurence in the line of vertices (space) filled with
     *                      pattern
     * @param start         coordinate of the first vertex within the line of
     *                      vertices (space) filled with pattern
     * @param space         space to fill
     * @param gap           gap between vertices
     * @param horizontal    true is space is to be filled horizontally,
     *                      otherwise false
     *
     * @return new lazy pattern
     */
    static Iterator<SemiVertex> lazyPattern(
            List<VariantDimension> pattern,
            SymbolVariant neverEndOn,
            Point start,
            double space,
            Insets gap,
            boolean horizontal
            ) {
        // The iterator moves its own position as it goes, so the caller's start point is never
        // changed.
        return new PatternIterator(pattern, neverEndOn, new Point(start), space, gap, horizontal);
    }

    /**
     * The index keeps growing and is taken modulo the pattern size, so the pattern repeats until
     * hasNext refuses. hasNext only looks ahead; next() commits the step.
     */
    private static class PatternIterator implements Iterator<SemiVertex> {

        private int index = 0;
        /**
         * Far edge of the last placed vertex along the fill axis. Its other coordinate is the
         * centre line that every vertex is centred on.
         */
        private Point previous;
        private double spaceLeft;

        private final int gapSize;
        private final boolean horizontal;
        private final List<VariantDimension> pattern;
        private final SymbolVariant neverEndOn;


        public PatternIterator(
                List<VariantDimension> pattern,
                SymbolVariant neverEndOn,
                Point start,
                double spaceToFill,
                Insets gap,
                boolean horizontal
                ) {
            previous = new Point(start.x, start.y);
            spaceLeft = spaceToFill;
            // Only the leading inset of the fill axis is used. A single gap goes before every
            // vertex.
            gapSize = horizontal ? gap.left : gap.top;
            this.horizontal = horizontal;
            // Copied so that changes to the caller's list cannot alter a running iteration.
            this.pattern = new ArrayList<>(pattern);
            this.neverEndOn = neverEndOn;
        }

        @Override
        public boolean hasNext() {
//            for the patter: A B C .. A represents bar,
//            which cannot reamin the last bar in generated sequence ..
//            sapce could still not be filled
//
//            /////////////////////////

//            before try to geninarte next variant and its location
//            :
//            :
//            previous
//               +--------------------+
//               |      A             |
//               |                    |
//            ++ |                    |
//            gap|                    |
//            ++ +--------------------+
//
//            try to generate next information
//            within the space to fill
//            :             :
//            :             :
//            previous -----------> nextPrevious
//              +--------------------+     +-------------------+
//              |      A             |     |    A              |
//              |                    |     |                   |
//              |                    |     |                   |
//              |                    |     |                   |
//              +--------------------+     +-------------------+
//                         + +
//                           |
//                           v

//            we discovered thet we are short by 1/2 of width of
//            a next variant prototype

//            ==========
//            CHECK THEN
//            ==========

//                                         +++++++++++++++++++++++++++++++++++++++
//                                         + spaceLeft - allocated space -- gap,  +
//  + next space should be gap.width+      + shuld be larger than gap              +
//  + space.left (before gap),             + - otherwise there is not enough       +
//  + currentSpace - allocated space       + availible space for next sequence     +
//  + --gap                               ++++++++++++++++++++++++++++++++++++++++

            if (pattern.isEmpty()) {
                // This guard must come before any index % size, which would throw on an empty
                // pattern.
                return false;
            }
            boolean spaceConstraint = false;
            boolean endVariantConstraint = true;

            double remainingSpace = spaceLeft;
            Point nextPrevious;
            double consumedSpace;
            // Works on local copies and leaves previous and spaceLeft untouched, so hasNext can be
            // called repeatedly.
            Rectangle nextRect = rectAt(index, previous, gapSize);
            if (horizontal) {
                nextPrevious = new Point(nextRect.x + nextRect.width, previous.y);
                consumedSpace = nextRect.getWidth();
            } else {
                nextPrevious = new Point(nextRect.x, previous.y + nextRect.height);
                consumedSpace = nextRect.getHeight();
            }

            Rectangle nextNextRect = rectAt(index + 1, nextPrevious, gapSize);
            double nextConsumedSpace;
            if (horizontal) {
                nextConsumedSpace = nextNextRect.width;
            } else {
                nextConsumedSpace = nextNextRect.height;
            }

            // The next vertex must leave at least one more gap after its own gap and size. With
            // spaceLeft 100, width 40 and gap 10: 100 - 40 - 10 = 50 >= 10, so it fits. With
            // spaceLeft 55 only 5 remain and it does not.
            if (remainingSpace - consumedSpace - gapSize >= gapSize) {
                spaceConstraint = true;
            }

            remainingSpace = remainingSpace - consumedSpace - gapSize;
            // Look one step further: the vertex after next needs its size plus two gaps. If that
            // cannot fit, next would be the final vertex. It is then refused when its variant is
            // neverEndOn, and iteration ends one vertex earlier. Example: 50 left, next-next width
            // 40, gap 10 gives 50 - 40 - 20 = -10.
            if (remainingSpace - nextConsumedSpace - 2 * gapSize < 0) {
                //for next pattern is not enough space, speed up
                endVariantConstraint = !variantAt(index)
                        .equals(neverEndOn);
            }

            return !pattern.isEmpty()
                    && endVariantConstraint
                    && spaceConstraint;
        }

        /**
         * Does not consult hasNext, so callers must. Otherwise vertices are placed past the space
         * and spaceLeft goes negative. The arithmetic here must match the lookahead in hasNext.
         */
        @Override
        public SemiVertex next() {
            Rectangle rect = rectAt(index, previous, gapSize);
            if (horizontal) {
                previous.x = rect.x + rect.width;
                spaceLeft = spaceLeft - rect.getWidth() - gapSize;
            } else {
                previous.y = rect.y + rect.height;
                spaceLeft = spaceLeft - rect.getHeight() - gapSize;
            }
            SemiVertex result = new SemiVertex(variantAt(index), rect);
            index++;
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Cannot remove from lazy pattern.");
        }

        private SymbolVariant variantAt(int index) {
            // The modulo makes the pattern cyclic: with three entries, index 4 maps to entry 1.
            return pattern.get(index % pattern.size()).getVariant();
        }

        private Dimension dimensionAt(int index) {
            return pattern.get(index % pattern.size()).getDimension();
        }

        /**
         * Places the box gapSize past previous along the axis and centres it across. Halving is
         * integer division: height 15 puts the top 7 above the centre line and the bottom 8 below.
         */
        private Rectangle rectAt(int index, Point previous, int gapSize) {
            Dimension dim = dimensionAt(index);
            Rectangle rect;
            if (horizontal) {
                Point location = new Point(previous.x + gapSize, previous.y - dim.height / 2);
                rect = new Rectangle(location, dim);
            } else {
                Point location = new Point(previous.x - dim.width / 2, previous.y + gapSize);
                rect = new Rectangle(location, dim);
            }
            return rect;
        }

    }

}
