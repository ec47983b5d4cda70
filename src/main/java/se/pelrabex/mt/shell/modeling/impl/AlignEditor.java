/*
 * Builds a popup of check boxes that lets the user pick which alignment, spacing and size
 * operations to apply to a selection. Label and appearance options are added only when no selected
 * vertex has type "TEXT". Each AlignBox built with an AlignType adds or removes that type in
 * alignTypes when toggled, then asks every box to recompute whether it is enabled, so a choice in
 * one group can lock out boxes in others. The three label and appearance boxes only set boolean
 * flags. Callers read the chosen list and flags through the getters.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.shell.modeling.ModelingModel.AlignType;
import se.pelrabex.mt.ui.UISeparator;
import se.pelrabex.mt.ui.dialog.UIPopup;

public abstract class AlignEditor extends UIPopup {

    /**
     * Loaded once when the class is initialised and shared by every instance; every visible string
     * in the popup is looked up in it by key.
     */
    protected final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Chosen operations in apply order: size types sit at the front, and all others follow in the
     * order they were ticked.
     */
    private List<AlignType>      alignTypes  = new ArrayList<AlignType>();
    /**
     * Every box created by this editor adds itself here in its constructor, so updateEnabledBoxes
     * reaches all of them, including the boxes that have no AlignType.
     */
    private Set<AlignBox>        alignBoxes  = new HashSet<AlignBox>();
    private boolean              alignLabelFont;
    private boolean              alignLabelBounds;
    private boolean              alignAppearance;
    private boolean              alignBorder;
    private JPanel               panel;

    public AlignEditor(DefaultModelingController controller, Selection selection) {
        super(true);

        // A one-cell grid holding a single vertical column; each group built below is a titled
        // panel stacked in that column.
        add(panel = new JPanel(new GridLayout(1, 1)));
        panel.setOpaque(false);

        JPanel left = new JPanel(new VerticalLayout());
        left.setOpaque(false);
        panel.add(left);

        JPanel group = createGroup(langBundle.getString("AlignEditor.alignment"));
        left.add(group);

        group.add(new AlignBox(langBundle.getString("AlignEditor.autoAdjust"), AlignType.ALIGN_VERTICAL_HORIZONTAL, KeyboardShortcut.JUSTIFY));
        group.add(new AlignBox(langBundle.getString("AlignEditor.horizontalLine"), AlignType.ALIGN_HORIZONTAL));
        group.add(new AlignBox(langBundle.getString("AlignEditor.verticalLine"), AlignType.ALIGN_VERTICAL));
        group.add(new AlignBox(langBundle.getString("AlignEditor.leftEdge"), AlignType.ALIGN_LEFT_EDGE, KeyboardShortcut.ADJUST_LEFT));
        group.add(new AlignBox(langBundle.getString("AlignEditor.rightEdge"), AlignType.ALIGN_RIGHT_EDGE, KeyboardShortcut.ADJUST_RIGHT));
        group.add(new AlignBox(langBundle.getString("AlignEditor.topEdge"), AlignType.ALIGN_TOP, KeyboardShortcut.ADJUST_TOP));
        group.add(new AlignBox(langBundle.getString("AlignEditor.bottomEdge"), AlignType.ALIGN_BOTTOM, KeyboardShortcut.ADJUST_BOTTOM));
        group.add(new AlignBox(langBundle.getString("AlignEditor.circle"), AlignType.ALIGN_CIRCLE, KeyboardShortcut.ADJUST_CIRCLE));

        group = createGroup(langBundle.getString("AlignEditor.spacing"));
        left.add(group);

        group.add(new AlignBox(langBundle.getString("AlignEditor.horizontalSpacing"), AlignType.ALIGN_HORIZONTAL_SPACING));
        group.add(new AlignBox(langBundle.getString("AlignEditor.verticalSpacing"), AlignType.ALIGN_VERTICAL_SPACING));

        group = createGroup(langBundle.getString("AlignEditor.size"));
        left.add(group);
        group.add(new AlignBox(langBundle.getString("AlignEditor.sameSize"), AlignType.ALIGN_SIZE, KeyboardShortcut.ADJUST_SIZE));
        group.add(new AlignBox(langBundle.getString("AlignEditor.sameWidth"), AlignType.ALIGN_WIDTH, KeyboardShortcut.ADJUST_WIDTH));
        group.add(new AlignBox(langBundle.getString("AlignEditor.sameHeight"), AlignType.ALIGN_HEIGHT, KeyboardShortcut.ADJUST_HEIGHT));

        // When this branch is skipped, the label and appearance boxes are never built and their
        // flags stay false.
        if (!hasTextObjectSelected(selection)) {
            group = createGroup(langBundle.getString("AlignEditor.labels"));
            left.add(group);
            group.add(new AlignBox(langBundle.getString("AlignEditor.labelFontAndColor"), new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    alignLabelFont = e.getStateChange() == ItemEvent.SELECTED;
                }
            }, KeyboardShortcut.ADJUST_FONT));
            group.add(new AlignBox(langBundle.getString("AlignEditor.labelBounds"), new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    alignLabelBounds = e.getStateChange() == ItemEvent.SELECTED;
                }
            }, KeyboardShortcut.ADJUST_LABEL_BOUNDS));
            group = createGroup(langBundle.getString("AlignEditor.appearance"));
            left.add(group);
            group.add(new AlignBox(langBundle.getString("AlignEditor.alignAppearance"), new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    alignAppearance = e.getStateChange() == ItemEvent.SELECTED;
                }
            }, KeyboardShortcut.ADJUST_COLOR));
        }

    }

    public List<AlignType> getAlignTypes() {
        return alignTypes;
    }

    public boolean isAlignAppearance() {
        return alignAppearance;
    }

    public boolean isAlignBorder() {
        return alignBorder;
    }

    public boolean isAlignLabelBounds() {
        return alignLabelBounds;
    }

    public boolean isAlignLabelFont() {
        return alignLabelFont;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Only the width is overridden; the height still comes from the stacked groups, so adding
        // boxes makes the popup taller but never wider.
        return new Dimension(300, size.height); // UGLY fix-size
    }

    /**
     * Each group is a vertical panel padded 5 pixels on top and 10 on the other sides. The
     * separator carrying the title is its first child, so boxes added afterwards appear below the
     * title.
     */
    private JPanel createGroup(String title) {
        JPanel p = new JPanel(new VerticalLayout());
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        p.add(new UISeparator(title));
        return p;
    }

    /**
     * Returns true at the first vertex whose type ID equals "TEXT"; an empty selection returns
     * false.
     */
    private boolean hasTextObjectSelected(Selection selection) {
        for (MTCompleteVertex vertex : selection.getVertices()) {
            if (vertex.getType().getID().equals("TEXT")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called after every change to alignTypes, so each box's enabled state reflects the whole
     * current list rather than only the box just toggled.
     */
    private void updateEnabledBoxes() {
        for (AlignBox box : alignBoxes) {
            box.updateEnabled();
        }
    }

    /**
     * A check box that registers itself with the editor and can bind a keyboard shortcut. When
     * built with an AlignType, it keeps alignTypes in step with its selected state.
     */
    private class AlignBox extends JCheckBox {

        /**
         * Null for the label and appearance boxes, which updateEnabled then always enables. It is
         * assigned only after the delegated constructor has returned.
         */
        private AlignType alignType;

        public AlignBox(String title, AlignType alignType) {
            this(title, new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Size types go to index 0 so they come before the others. For example,
                    // ticking left edge and then same width gives [ALIGN_WIDTH, ALIGN_LEFT_EDGE].
                    boolean resize = Arrays.asList(new AlignType[] { AlignType.ALIGN_HEIGHT, AlignType.ALIGN_WIDTH, AlignType.ALIGN_SIZE })
                            .contains(alignType);

                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        if (resize) {
                            alignTypes.add(0, alignType);
                        } else {
                            alignTypes.add(alignType);
                        }
                    } else {
                        // List.remove(Object) drops the first matching entry.
                        alignTypes.remove(alignType);
                    }
                    updateEnabledBoxes();
                }
            });
            this.alignType = alignType;
        }

        /**
         * Same bookkeeping as the two-argument constructor, with the shortcut passed on so its key
         * also toggles the box.
         */
        public AlignBox(String title, AlignType alignType, KeyboardShortcut shortcut) {
            this(title, new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    boolean resize = Arrays.asList(new AlignType[] { AlignType.ALIGN_HEIGHT, AlignType.ALIGN_WIDTH, AlignType.ALIGN_SIZE })
                            .contains(alignType);

                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        if (resize) {
                            alignTypes.add(0, alignType);
                        } else {
                            alignTypes.add(alignType);
                        }
                    } else {
                        alignTypes.remove(alignType);
                    }
                    updateEnabledBoxes();
                }
            }, shortcut);
            this.alignType = alignType;
        }

        public AlignBox(String title, ItemListener il) {
            this(title, il, null);
        }

        public AlignBox(String title, ItemListener il, KeyboardShortcut shortcut) {
            alignBoxes.add(this);

            // Keeps the current font family and style but sets the size to 12 points.
            setFont(getFont().deriveFont(12f));
            setOpaque(false);
            addItemListener(il);
            setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            setFocusPainted(false);

            if (shortcut != null) {
                title += " (" + shortcut.getKeystrokeString().replaceAll("Meta", "\u2318") + ")";
                // Bound with WHEN_IN_FOCUSED_WINDOW, so the key works whenever the popup's window
                // has focus, not only when this box does. The keystroke string doubles as the
                // action-map key.
                getInputMap(WHEN_IN_FOCUSED_WINDOW).put(shortcut.getKeyStroke(), shortcut.getKeystrokeString());
                getActionMap().put(shortcut.getKeystrokeString(), new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Toggling through setSelected fires the same ItemListener as a mouse
                        // click, so alignTypes and the enabled states update the same way.
                        setSelected(!isSelected());
                    }
                });
            }

            setText(title);
        }

        /**
         * A box without an AlignType, or one already ticked, is always enabled so it can be
         * unticked. An alignment box is disabled once any alignment or spacing type is chosen, so
         * at most one alignment is picked and never together with spacing. A spacing box is
         * disabled by any alignment type, but both spacing boxes can be ticked together. A size
         * box is disabled once another size type is chosen. For example, ticking top edge disables
         * the other seven alignment boxes and both spacing boxes, while the size boxes stay
         * enabled.
         */
        public void updateEnabled() {
            if (alignType == null || isSelected()) {
                setEnabled(true);
                return;
            } else if (isAlign(alignType)) {
                for (AlignType type : alignTypes) {
                    if (isAlign(type) || isSpacing(type)) {
                        setEnabled(false);
                        return;
                    }
                }
            } else if (isSpacing(alignType)) {
                for (AlignType type : alignTypes) {
                    if (isAlign(type)) {
                        setEnabled(false);
                        return;
                    }
                }
            } else if (isSize(alignType)) {
                for (AlignType type : alignTypes) {
                    if (isSize(type)) {
                        setEnabled(false);
                        return;
                    }
                }
            }

            setEnabled(true);
        }

        /**
         * Matches exactly the eight types offered in the alignment group.
         */
        private boolean isAlign(AlignType type) {
            switch (type) {
            case ALIGN_BOTTOM:
            case ALIGN_HORIZONTAL:
            case ALIGN_LEFT_EDGE:
            case ALIGN_RIGHT_EDGE:
            case ALIGN_TOP:
            case ALIGN_VERTICAL:
            case ALIGN_VERTICAL_HORIZONTAL:
            case ALIGN_CIRCLE:
                return true;
            default:
                return false;
            }
        }

        private boolean isSpacing(AlignType type) {
            switch (type) {
            case ALIGN_VERTICAL_SPACING:
            case ALIGN_HORIZONTAL_SPACING:
                return true;
            default:
                return false;
            }
        }

        /**
         * The three types offered in the size group; any other value falls through to false.
         */
        private boolean isSize(AlignType type) {
            switch (type) {
            case ALIGN_SIZE:
            case ALIGN_WIDTH:
            case ALIGN_HEIGHT:
                return true;
            default:
            }
            return false;
        }
    }

}
