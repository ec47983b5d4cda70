/*
 * Builds a popup of labeled on/off switches that change how the modeling view draws: snap, grid,
 * paper margins with a layout picker, shadows, transparency for nonowned symbols, object
 * descriptions, and one switch per listed decorator. Each optional row is added only when the
 * profile or repository configuration allows it. Most switches take effect at once and repaint the
 * view. The object-descriptions switch only stores a property and sets a flag, so that dispose
 * rebuilds the controller's toolbar. dispose also detaches the listener this popup registered on
 * the shared Margin instance.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapManager;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ModelingViewSettings extends UIPopup {

	/**
	 * Pairs a label with an OnOffButton and re-fires the button's "on" changes as a "selected"
	 * property on this component, so callers listen here instead of on the button. Releasing the
	 * mouse on the label flips the button as well.
	 */
	private static class LabeledOnOff extends JComponent {

		private final OnOffButton button;
		private final JLabel label;

		public LabeledOnOff(boolean aOn) {
			super();
			button = new OnOffButton(aOn);
			label = new JLabel();
			initComponent();
		}

		public void setText(String aText) {
			label.setText(aText);
		}

		public void setIcon(Icon aIcon) {
			label.setIcon(aIcon);
		}

		public void setSelected(boolean aBool) {
			button.setOn(aBool);
		}

		private void initComponent() {
			setLayout(new MigLayout("fill, ins 0"));
			add(label, "cell 0 0");
			add(button, "cell 1 0, gap 5, align right");
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					button.setOn(!button.isOn());
				}
			});
			button.addPropertyChangeListener("on", evt -> firePropertyChange("selected", evt.getOldValue(), evt.getNewValue()));
		}
	}

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private Margin margin;
	private Grid grid;
	private PropertyChangeListener marginListener;
	private final DefaultModelingView view;
	private final DefaultModelingController controller;
	private final ViewDecoratorFilter filter;
	/**
	 * Set by the object-descriptions switch and read in dispose, so the toolbar is rebuilt once
	 * when the popup closes rather than on every toggle.
	 */
	private boolean rebuildToolBar = false;

	/**
	 * These are UUID strings of decorators that get no switch. They are compared with
	 * decorator.getUUID().toString(), and the third matches InfoDecorator.getUUID.
	 */
	private static final List EXLUDED_DECORATORS = Arrays.asList("884a0291-b645-4e0d-ad99-25c3a0c6a374",
			"819c5e7f-649b-4438-88d2-322639b3e36b",
			"4ebe1a80-f3c5-4e76-b086-3bac76f76a4f", // info decorator
			"9f04f883-98aa-406b-b32f-5a3aba4afbe4"
	);

	public ModelingViewSettings(DefaultModelingController aController, SnapManager aSnapManager, DefaultModelingView aView,
			ViewDecoratorFilter aFilter) {
		super(false, false, true);
		view = aView;
		controller = aController;
		filter = aFilter;
		margin = Margin.instance();
		grid = Grid.instance();
		setLayout(new MigLayout("ins 0, fill", "fill", "fill"));
		LabeledOnOff snapCb = new LabeledOnOff(aSnapManager.isEnabled());
		LabeledOnOff gridCb = new LabeledOnOff(grid.isOn());
		// row starts at -1 and is pre-incremented before each add, so the first row added lands in
		// "cell 0 0" and the rows stay contiguous whichever optional rows are skipped.
		int row = -1;
		// The snap row appears only when snap is editable in the profile and the grid is either
		// toggleable or off, so a grid that is locked on hides the snap switch.
		if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.Snap)
				&& (grid.canToggle() || !grid.isOn())) {
			snapCb.setText(langBundle.getString("SnapDecorator.name"));
			snapCb.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/magnet.png")));
			snapCb.addPropertyChangeListener("selected", e -> {
				aSnapManager.setEnabled((boolean) e.getNewValue());
				// Turning snap on also turns the grid off, both its switch and the grid itself,
				// when the grid can be toggled, which keeps the two from being on together.
				if (aSnapManager.isEnabled() && grid.canToggle()) {
					gridCb.setSelected(false);
					grid.disable();
				}
				aView.repaint();
			});
			add(snapCb, "cell 0 " + (++row));
		}
		if (grid.canToggle()) {
			String sc = KeyboardShortcut.USE_GRID.getKeystrokeString().replaceAll("Meta", "\u2318");
			gridCb.setText(langBundle.getString("ToolbarActions.toggleGrid") + " (" + sc + ")");
			try {
				gridCb.setIcon(new HiDpiIcon(new URL("icon:t24/table" + ".png")));
			} catch (MalformedURLException ex) {
			}
			gridCb.addPropertyChangeListener("selected", evt -> {
				// This listener ignores the event value and flips the grid based on its current
				// state. Turning the grid on also switches snap off.
				if (grid.isOn()) {
					grid.disable();
				} else {
					grid.enable();
					snapCb.setSelected(false);
					aSnapManager.setEnabled(false);
				}
			});
			add(gridCb, "cell 0 " + (++row));
		}
		// The margin row is a nested panel with the label, the layout combo and the switch in
		// three cells, added only when paper layouts are configured.
		if (RepositoryConfigurationDudemeister.instance().isPaperLayout()) {
			final Map<String, PaperLayout> layouts = RepositoryConfigurationDudemeister.instance().getPaperLayouts();
			JPanel marginPanel = new JPanel(new MigLayout("fill, insets 0", "", ""));
			add(marginPanel, "cell 0 " + (++row));
			JLabel label = new JLabel(langBundle.getString("ToolbarActions.toggleMargins"));
			LabeledOnOff cb = new LabeledOnOff(margin.isEnabled());
			try {
				label.setIcon(new HiDpiIcon(new URL("icon:t24/fit_to_size" + ".png")));
			} catch (MalformedURLException ex) {
			}
			cb.addPropertyChangeListener("selected", (e) -> {
				boolean enable = (Boolean) e.getNewValue();
				// When margins are turned on with no current layout, the first entry the layouts
				// map yields is applied through setMargin. In every other case only the enabled
				// flag changes.
				if (enable && margin.getCurrentPaperLayout() == null) {
					PaperLayout layout = layouts.entrySet().iterator().next().getValue();
					margin.setMargin(layout);
				} else {
					margin.setEnabled(enable);
				}
			});

			final JComboBox layoutsCombo = new JComboBox(new DefaultComboBoxModel(layouts.keySet().toArray()));
			// The combo preselects the key whose layout is the same instance (==) as the margin's
			// current layout. Otherwise it keeps the combo model's default selection.
			if (margin.getCurrentPaperLayout() != null) {
				for (Map.Entry<String, PaperLayout> s : layouts.entrySet()) {
					if (margin.getCurrentPaperLayout() == s.getValue()) {
						layoutsCombo.setSelectedItem(s.getKey());
						break;
					}
				}
			}
			layoutsCombo.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Item listeners fire for both deselection and selection, so acting only on
					// SELECTED applies each change once.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						PaperLayout layout = layouts.get((String) e.getItem());
						if (layout != null) {
							margin.setMargin(layout);
						}
					}
				}
			});
			// The listener is kept in a field so that dispose can remove it from the Margin
			// instance, which is obtained from Margin.instance() and is not owned by this popup.
			margin.addPropertyChangeListener("enabled", marginListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					layoutsCombo.setEnabled((boolean) evt.getNewValue());
				}
			});

			layoutsCombo.setEnabled(margin.isEnabled());

			marginPanel.add(label, "cell 0 0");
			marginPanel.add(layoutsCombo, "cell 1 0");
			marginPanel.add(cb, "cell 2 0, align right");
		}
		if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.DrawShadows)) {
			LabeledOnOff cb = new LabeledOnOff(ApplicationProfileDudemeister.instance().isDrawShadows());
			cb.setText(langBundle.getString("Draw_shadows_on_symbols"));
			try {
				cb.setIcon(new HiDpiIcon(new URL("icon:t24/element_copy.png")));
			} catch (MalformedURLException ex) {
			}
			cb.addPropertyChangeListener("selected", (e) -> {
				ApplicationProfileDudemeister.instance().setDrawShadows((boolean) e.getNewValue());
				aView.repaint();
			});
			add(cb, "cell 0 " + (++row));
		}
		if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.DrawNonownedTransparent)) {
			LabeledOnOff cb = new LabeledOnOff(ApplicationProfileDudemeister.instance().isDrawNonownedTransparent());
			cb.setText(langBundle.getString("Draw_nonowned_symbols_transparent"));
			try {
				cb.setIcon(new HiDpiIcon(new URL("icon:t24/selection.png")));
			} catch (MalformedURLException ex) {
			}
			cb.addPropertyChangeListener("selected", (e) -> {
				ApplicationProfileDudemeister.instance().setDrawNonownedTransparent((boolean) e.getNewValue());
				aView.repaint();
			});
			add(cb, "cell 0 " + (++row));
		}
		{
			LabeledOnOff cb = new LabeledOnOff(
					ApplicationProperties.getBoolean("showObjectDescriptions", true));
			cb.setText(langBundle.getString("ModelingViewSettings.objectDescriptions"));
			try {
				cb.setIcon(new HiDpiIcon(new URL("icon:t24/text.png")));
			} catch (MalformedURLException ex) {
			}
			cb.addPropertyChangeListener("selected", (e) -> {
				ApplicationProperties.setProperty("showObjectDescriptions",
						Boolean.toString((boolean) e.getNewValue()));
				rebuildToolBar = true;
			});
			add(cb, "cell 0 " + (++row));
		}
		// The controller's own decorators come first. Extension decorators are added after them,
		// wrapped, and only when they are hideable and enabled for this model's type.
		Collection<ViewDecorator> decorators = new ArrayList<>();
		decorators.addAll(aController.getDecorators());
		for (ModelDecorator extensionDecorator : aView.getModelDecorators()) {
			if (extensionDecorator.isHideable() && extensionDecorator.isEnabled(controller.getModel().getModelType())) {
				decorators.add(new ModelDecoratorWrapper(extensionDecorator));
			}
		}
		for (ViewDecorator decorator : decorators) {
			if (EXLUDED_DECORATORS.contains(decorator.getUUID().toString())) {
				continue;
			}
			// The translation switch is left out when the store has exactly one current language.
			if (decorator instanceof TranslationDecorator
					&& ExtensionFramework.getStore().getCurrentLanguages().size() == 1) {
				continue;
			}
			// The initial state is read from the filter. Toggling writes back to the same filter
			// and repaints the view.
			LabeledOnOff cb = new LabeledOnOff(aFilter.isEnabled(decorator));
			cb.setIcon(decorator.getIcon());
			cb.setText(decorator.getName());
			cb.addPropertyChangeListener("selected", (e) -> {
				boolean selected = (boolean) e.getNewValue();
				aFilter.setEnabled(decorator, selected);
				aView.repaint();
			});
			add(cb, "cell 0 " + (++row));
		}
		pack();

	}

	@Override
	protected void onConfirm() {
		// Confirm, cancel and hide all go through dispose, so the listener cleanup and toolbar
		// rebuild run however the popup closes.
		dispose();
	}

	protected void onCancel() {
		dispose();
	}

	protected void onHide() {
		dispose();
	}

	@Override
	public void dispose() {
		super.dispose();
		// marginListener stays null when the paper-layout row was never built, so there is nothing
		// to remove in that case.
		if (marginListener != null) {
			margin.removePropertyChangeListener("enabled", marginListener);
		}
		if (rebuildToolBar) {
			controller.rebuildToolBar();
		}
	}
}
