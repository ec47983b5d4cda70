/*
 * Lets the user choose how colors are transformed through three mutually exclusive options: keep
 * the default colors (no transformer), apply one picked RGB color, or shift hue, saturation and
 * brightness with three sliders. User edits go from the radio, slider and color-picker listeners
 * into uiStateChanged. That method asks the store's server for a matching transformer, stores it
 * through the private setTransformer and fires a "transformer" property change. Calls to the
 * public setTransformer go the other way: the value is stored, the event fires, and
 * updateUIFromTransformer moves the widgets to match. Meanwhile the suppressTransformerUpdate flag
 * stops the resulting listener callbacks from building a new transformer.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTHsbColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.colors.UIColorPickerButton;

/**
 * A GUI component for editing a {@link MTColorTransformer}.
 */
public class ColorTransformerEditor extends JPanel {

    /**
     * Shared by every instance; its keys are looked up in the constructor to replace the generated
     * English texts.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Captured once at construction; uiStateChanged uses its server to create every new
     * transformer.
     */
    private final MTStore store;
    /**
     * Current value; null stands for the default colors option selected by rbDefault.
     */
    private MTColorTransformer transformer;

    private JSlider hueSlider;
    private JSlider satSlider;
    private JSlider brSlider;
    private UIColorPickerButton colorPicker;
    /**
     * True only while updateUIFromTransformer is moving widgets. While it is set,
     * listener-triggered uiStateChanged calls still update which controls are enabled but create
     * no transformer, so loading a transformer cannot overwrite itself from a half-updated slider
     * state.
     */
    private boolean suppressTransformerUpdate;

    public ColorTransformerEditor() {
        store = ExtensionFramework.getStore();
        // Must run first: it creates btnPickColor and the radio buttons that the cast and the
        // listeners below depend on.
        initComponents();
        // The cast holds because initComponents creates btnPickColor as a UIColorPickerButton; the
        // typed reference gives access to getColor, setColor and the "color" property.
        colorPicker = (UIColorPickerButton) btnPickColor;

        rbDefault.setText(langBundle.getString("ColorTransformerEditor.defaultColors"));
        btnPickColor.setText(langBundle.getString("ColorTransformerEditor.pickColor"));
        rbShiftHSB.setText(langBundle.getString("ColorTransformerEditor.shiftColors"));

        // Replaces the GroupLayout set in initComponents so the three slider panels can be stacked
        // with plain add calls.
        pnlSliders.setLayout(new VerticalLayout());
        // Each slider is created, stored in its field and wrapped with a centered heading in one
        // step.
        pnlSliders.add(createSliderPanel(hueSlider = createSlider(), langBundle.getString("ColorTransformerEditor.hue")));
        pnlSliders.add(createSliderPanel(satSlider = createSlider(), langBundle.getString("ColorTransformerEditor.saturation")));
        pnlSliders.add(createSliderPanel(brSlider = createSlider(), langBundle.getString("ColorTransformerEditor.brightness")));

        ItemListener il = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Switching options fires DESELECTED on the old button and SELECTED on the new
                // one, so reacting only to SELECTED runs uiStateChanged once per switch.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    uiStateChanged();
                }
            }
        };
        rbDefault.addItemListener(il);
        rbPickColor.addItemListener(il);
        rbShiftHSB.addItemListener(il);

        ChangeListener cl = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Fires on every slider movement, including during a drag, so each intermediate
                // value produces a new HSB transformer and a property change event.
                uiStateChanged();
            }
        };
        hueSlider.addChangeListener(cl);
        satSlider.addChangeListener(cl);
        brSlider.addChangeListener(cl);

        // Listening to the "color" property means a newly picked color immediately yields a new
        // RGB transformer when that option is active.
        colorPicker.addPropertyChangeListener("color", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                uiStateChanged();
            }
        });
    }

    public MTColorTransformer getTransformer() {
        return transformer;
    }

    /**
     * Entry point for callers outside the editor: stores the value, fires the property change and
     * then rebuilds the widgets to show it.
     */
    public void setTransformer(MTColorTransformer transformer) {
        setTransformer(transformer, true);
    }

    private JPanel createSliderPanel(JSlider slider, String heading) {
        JPanel panel = new JPanel();
        panel.setLayout(new VerticalLayout());
        JLabel label = new JLabel(heading);
        label.setHorizontalAlignment(JLabel.CENTER);
        panel.add(label);
        panel.add(slider);
        return panel;
    }

    /**
     * The range is -100 to 100 with 0 as the neutral middle; uiStateChanged divides by 100, so the
     * sliders express shifts from -1.0 to 1.0. Each slider stays disabled until the shift option
     * is selected.
     */
    private JSlider createSlider() {
        JSlider slider = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
        slider.setEnabled(false);
        return slider;
    }

    /**
     * Runs after every radio, slider or color change. It first syncs which controls are enabled
     * with the selected option, then, unless suppressed, builds a transformer from the controls.
     */
    private void uiStateChanged() {
        // Enablement is refreshed even while suppressed, so loading a transformer still leaves the
        // right controls active.
        btnPickColor.setEnabled(rbPickColor.isSelected());
        hueSlider.setEnabled(rbShiftHSB.isSelected());
        satSlider.setEnabled(rbShiftHSB.isSelected());
        brSlider.setEnabled(rbShiftHSB.isSelected());

        if (!suppressTransformerUpdate) {
            if (rbDefault.isSelected()) {
                // Default colors are represented by a null transformer.
                setTransformer(null, false);
            } else if (rbPickColor.isSelected()) {
                Color c = colorPicker.getColor();
                MTColorTransformer tr = store.getServer().createRgbColorTransformer(c);
                setTransformer(tr, false);
            } else {
                // Example: a hue slider at 25 gives h = 0.25f; at -100 it gives -1.0f.
                float h = hueSlider.getValue() / 100f;
                float s = satSlider.getValue() / 100f;
                float b = brSlider.getValue() / 100f;
                // Reached when neither of the other two options is selected, which in this
                // three-button group means the shift option.
                MTColorTransformer tr = store.getServer().createHsbColorTransformer(h, s, b);
                setTransformer(tr, false);
            }
        }
    }

    /**
     * updateUI is false when the change comes from the widgets themselves, which already show the
     * new value, so nothing needs to be pushed back.
     */
    private void setTransformer(MTColorTransformer transformer, boolean updateUI) {
        MTColorTransformer old = this.transformer;
        this.transformer = transformer;
        // Following PropertyChangeSupport rules, no event is delivered when old and new are equal
        // and non-null.
        firePropertyChange("transformer", old, transformer);
        if (updateUI) {
            updateUIFromTransformer();
        }
    }

    private void updateUIFromTransformer() {
        // Set before touching any widget, because every setValue, setColor and setSelected call
        // below can reach uiStateChanged through the listeners.
        suppressTransformerUpdate = true;

        // Resets all controls first so values from an earlier transformer do not linger in the
        // controls the new one does not use.
        hueSlider.setValue(0);
        satSlider.setValue(0);
        brSlider.setValue(0);
        colorPicker.setColor(Color.WHITE);

        if (transformer instanceof MTHsbColorTransformer) {
            MTHsbColorTransformer impl = (MTHsbColorTransformer) transformer;
            rbShiftHSB.setSelected(true);
            // Maps the float components back to slider units by multiplying by 100 and truncating
            // toward zero: 0.257 becomes 25 and -0.257 becomes -25.
            hueSlider.setValue((int) (impl.getHue() * 100));
            satSlider.setValue((int) (impl.getSaturation() * 100));
            brSlider.setValue((int) (impl.getBrightness() * 100));

        } else if (transformer instanceof MTRgbColorTransformer) {
            MTRgbColorTransformer impl = (MTRgbColorTransformer) transformer;
            rbPickColor.setSelected(true);
            colorPicker.setColor(impl.getColor());
        } else {
            // Any other value, including null, leaves the field null and selects the default
            // option; this reset fires no property change.
            transformer = null;
            rbDefault.setSelected(true);
        }

        // Cleared at the end so later user edits again produce transformers.
        suppressTransformerUpdate = false;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        jPanel2 = new JPanel();
        rbPickColor = new JRadioButton();
        btnPickColor = new UIColorPickerButton();
        rbShiftHSB = new JRadioButton();
        rbDefault = new JRadioButton();
        pnlSliders = new JPanel();

        // Grouping the three radio buttons makes them mutually exclusive.
        buttonGroup1.add(rbPickColor);

        rbPickColor.setBorder(null);

        // Placeholder text; the constructor replaces it with the localized string.
        btnPickColor.setText("Pick a color...");
        // Starts disabled to match the initially selected default option; uiStateChanged enables
        // it only together with rbPickColor.
        btnPickColor.setEnabled(false);
        btnPickColor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnPickColorActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(rbPickColor)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnPickColor, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(26, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(btnPickColor)
                .addComponent(rbPickColor))
        );

        buttonGroup1.add(rbShiftHSB);
        rbShiftHSB.setText("Shift color components");
        rbShiftHSB.setBorder(null);

        buttonGroup1.add(rbDefault);
        // Selected initially, matching the initial null transformer.
        rbDefault.setSelected(true);
        rbDefault.setText("Default colors");
        rbDefault.setBorder(null);

        // Temporary layout; the constructor swaps it for a VerticalLayout before adding the
        // sliders.
        GroupLayout pnlSlidersLayout = new GroupLayout(pnlSliders);
        pnlSliders.setLayout(pnlSlidersLayout);
        pnlSlidersLayout.setHorizontalGroup(
            pnlSlidersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        pnlSlidersLayout.setVerticalGroup(
            pnlSlidersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 140, Short.MAX_VALUE)
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The radio options stack in one column, and the slider panel spans the width below them,
        // indented 27 pixels from the left edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(rbDefault)
                    .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(rbShiftHSB))
                .addContainerGap(232, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addGap(27, 27, 27)
                .addComponent(pnlSliders, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rbDefault)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbShiftHSB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(pnlSliders, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>

    private void btnPickColorActionPerformed(ActionEvent evt) {
    }

    private JButton btnPickColor;
    private ButtonGroup buttonGroup1;
    private JPanel jPanel2;
    private JPanel pnlSliders;
    private JRadioButton rbDefault;
    private JRadioButton rbPickColor;
    private JRadioButton rbShiftHSB;
}
