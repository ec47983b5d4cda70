/*
 * Edits which symbol types act as swimlanes and which symbol types relate to each one. It shows
 * them as a scrolling stack of one SwimlaneSettingPanel per swimlane, below a drop-down add
 * button. The panel listens to its SwimlaneSettingsModel, and each add or remove event updates the
 * stack, re-stripes the rows and rebuilds the drop-down. The drop-down offers only symbol types
 * that the modeling rules accept in a swimlane model and that are not already a swimlane or
 * related to one, so choosing an entry feeds back into the model.
 */
package se.pelrabex.mt.gui;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;

public class SwimlanesPanel extends JPanel implements SwimlaneSettingsListener {
	private static final ResourceBundle langBundle;
	static {
		langBundle = Babel.getInstance().getLanguageBundle();
	}
	/**
	 * Shared with every row panel. The outer map's keys are swimlane types, and each inner map's
	 * keys are the types related to that swimlane.
	 */
	private SwimlaneSettingsModel model;
	private ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
	private JButton newButton;
	private JScrollPane scrollPane;
	private JPanel settingsPanel;

	public SwimlanesPanel() {
		super();
		// The model must exist before init(), because building the add button already calls
		// getViableTypes(), which reads the model.
		model = new SwimlaneSettingsModel();
		init();
		// Registered before createPanels() so that later events keep the stack in step;
		// createPanels then draws the swimlanes the model already holds.
		model.addSwimlaneSettingsListener(this);
		createPanels();
	}
	public Map<SymbolType, Map<SymbolType, EdgeType>> getSwimlaneSettings() {
		return model.getSettings();
	}
	/**
	 * Hides the add button and passes read-only on to each current row panel; rows created after
	 * this call are not made read-only by it.
	 */
	public void setReadOnly() {
		newButton.setVisible(false);
		for(Component c : settingsPanel.getComponents()) {
			if(c instanceof SwimlaneSettingPanel)
				((SwimlaneSettingPanel)c).setReadOnly();
		}
	}
	/** SwimlaneSettingsListener */
	@Override
	public void swimlaneAdded(SwimlaneSettingsEvent evt) {
		settingsPanel.add(createPanel(evt.getSwimlaneSetting().getKey(), model));
		settingsPanel.revalidate();
		updatePanelColors();
		// Deferred so the scroll happens after the revalidated layout has raised the scroll bar's
		// maximum, which brings the new row into view.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
			}
		});
		updateNewButton((UIDropDownButton)newButton);
	}
	@Override
	public void swimlaneRemoved(SwimlaneSettingsEvent evt) {
		// Only the first row whose swimlane type equals the removed key is taken. If none matches,
		// the stack is still revalidated and re-striped.
		Component toRemove = null;
		for(Component c : settingsPanel.getComponents()) {
			if(c instanceof SwimlaneSettingPanel) {
				SwimlaneSettingPanel candidate = (SwimlaneSettingPanel)c;
				if( evt.getSwimlaneSetting().getKey().equals(candidate.getSwimlaneType()) ) {
					toRemove = c;
					break;
				}
			}
		}
		if(toRemove!=null)
			settingsPanel.remove(toRemove);
		settingsPanel.revalidate();
		updatePanelColors();
		// Repainting clears the area the removed row used to cover.
		settingsPanel.repaint();
		updateNewButton((UIDropDownButton)newButton);
	}
	@Override
	public void swimlaneRelationAdded(SwimlaneSettingsEvent evt) {
		// A relation change alters which types isAnyRelation reports, so the drop-down choices are
		// rebuilt.
		updateNewButton((UIDropDownButton)newButton);
	}
	@Override
	public void swimlaneRelationRemoved(SwimlaneSettingsEvent evt) {
		updateNewButton((UIDropDownButton)newButton);
	}
	/**
	 * Rebuilds the button's actions from the symbol types that can still become swimlanes.
	 */
	private void updateNewButton(UIDropDownButton button) {
		// Cleared first so each rebuild replaces the entries instead of appending to them. Each
		// entry captures its own type and adds it as a swimlane when chosen.
		button.clear();
		for(final SymbolType type : getViableTypes()) {
			Action action = new AbstractAction(type.getName()) {
				public void actionPerformed(ActionEvent evt) {
					addSwimlane(type);
				}
			};
			action.putValue(AbstractAction.SMALL_ICON, new _DrawableIcon(type, 16));
			button.addAction(action);
		}
	}
	private void updatePanelColors() {
		// index counts only row panels, so the stripes alternate among rows even if other
		// components sit in the stack: the first row gets the even color, the second the odd, and
		// so on.
		int index = 0;
		for(int i=0; i<settingsPanel.getComponentCount(); i++) {
			Component c = settingsPanel.getComponent(i);
			if(c instanceof SwimlaneSettingPanel) {
				SwimlaneSettingPanel p = (SwimlaneSettingPanel)c;
				if(index%2==0) p.setEvenColor();
				else p.setOddColor();
				index++;
			}
		}
	}
	private void init() {
		initComponents();
		// VerticalLayout stacks the rows top to bottom inside the scroll pane's view.
		settingsPanel.setLayout(new VerticalLayout());
		settingsPanel.setBackground(Color.WHITE);
		// Twenty pixels per arrow or wheel step and a hundred per page step.
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		scrollPane.getVerticalScrollBar().setBlockIncrement(100);
		// When the repository configuration forbids editing, the add button is hidden, though the
		// rows are still built.
		if( !RepositoryConfigurationDudemeister.instance().isSwimlaneSettingsEditable() )
			newButton.setVisible(false);
	}
	/**
	 * Symbol types allowed in a swimlane model that are neither a swimlane nor used in a relation.
	 */
	private List<SymbolType> getViableTypes() {
		List<SymbolType> result = new ArrayList();
		// A type must pass every rule service that applies to the swimlane model type; if no such
		// service exists, every type passes this check.
		List<ModelingRules> modelingRules = ExtensionFramework.getServices(ModelingRules.class);
		ModelType swimlaneModelType = helper.getModelType("SWIMLANE_MODEL");
		for(SymbolType type : helper.getSymbolTypes()) {
			// TEXT and WEB_COMPONENT symbols are never offered.
			if(type.getID().equals("TEXT")) continue;
			if(type.getID().equals("WEB_COMPONENT")) continue;
			boolean ok = true;
			for(ModelingRules rules : modelingRules) {
				if(rules.applyTo(swimlaneModelType)) {
					if(!rules.acceptSymbol(swimlaneModelType, type).isOk()) ok = false;
				}
			}
			if(!ok) continue;
			// Types already used as a swimlane, or as a related type under any swimlane, are left
			// out.
			if(model.isSwimlane(type.getID())) continue;
			if(isAnyRelation(type)) continue;
			result.add(type);
		}
		return result;
	}
	private boolean isAnyRelation(SymbolType type) {
		// Looks at the keys of every swimlane's inner map, so a type related to any swimlane
		// counts.
		for(Map<SymbolType, EdgeType> relation : model.getSettings().values() ) {
			if(relation.containsKey(type))
				return true;
		}
		return false;
	}
	private JButton createAddButton() {
		// This label is replaced by the Add_Swimlane text in initComponents.
		UIDropDownButton button = new UIDropDownButton(langBundle.getString("Add_relation"));
		updateNewButton(button);
		return button;
	}
	private void addSwimlane(SymbolType type) {
		// The model returns false when it refuses the type, and the user then sees an information
		// dialog.
		if(!model.addSwimlane(type))
			JOptionPane.showMessageDialog(SwimlanesPanel.this
					, langBundle.getString("object_type_already_used_as_a_swimlane_or_in_a_relation_in_another_swimlane")
					, langBundle.getString("Object_type_in_use"), JOptionPane.INFORMATION_MESSAGE);
	}
	private void createPanels() {
		// Clears the stack, adds one row per model row in model order, then stripes the rows.
		settingsPanel.removeAll();
		for(int i=0; i<model.getRowCount(); i++) {
			Map.Entry<SymbolType, Map<SymbolType, EdgeType>> entry =
					model.getSwimlaneAt(i);
			settingsPanel.add(createPanel(entry.getKey(), model));
		}
		settingsPanel.revalidate();
		updatePanelColors();
	}
	private SwimlaneSettingPanel createPanel(SymbolType swimlaneType, SwimlaneSettingsModel model) {
		return new SwimlaneSettingPanel(swimlaneType, model);
	}
	private void initComponents() {//GEN-BEGIN:initComponents
        // Create Swing components
        newButton = createAddButton();
        scrollPane = new JScrollPane();
        settingsPanel = new JPanel();
        
        // Init properties of Swing components
        newButton.setText(langBundle.getString("Add_Swimlane"));
        scrollPane.setViewportView(settingsPanel);
        
        // Create panel GroupLayout
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        
        // Set horizontal groups
        layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
         .addContainerGap()
         .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addComponent(newButton)
         .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 515, Short.MAX_VALUE))
         .addContainerGap())
        );
        // Set vertical groups
        layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
         .addContainerGap()
         .addComponent(newButton)
         .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
         .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
         .addContainerGap())
        );
        
	}//GEN-END:initComponents

}
