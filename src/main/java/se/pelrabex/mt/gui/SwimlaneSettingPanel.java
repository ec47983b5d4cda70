/*
 * Shows one swimlane symbol type with the symbol types related to it and the edge type of each
 * relation, and lets the user add or remove those relations or remove the swimlane in a
 * SwimlaneSettingsModel. The constructor builds the form, fills the list from a copy of the
 * model's settings for this type, then listens to the model so the add-relation drop-down is
 * rebuilt after any swimlane or relation change. Adding runs from a drop-down action through
 * addRelation and chooseEdgeType into the model and the panel's own list model; removing updates
 * both as well.
 */
package se.pelrabex.mt.gui;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.EdgeTypeChooser;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class SwimlaneSettingPanel extends JPanel {

	private static final ResourceBundle langBundle = Babel.getInstance()
			.getLanguageBundle();

	/**
	 * Holds the relations; edits made here go through it so its listeners see them, while
	 * relationModel only mirrors this swimlane's part for display.
	 */
	private SwimlaneSettingsModel settingsModel;
	/**
	 * Holds Map.Entry items of related symbol type to edge type; setSetting fills it once, after
	 * which addRelation and the remove handler keep it in step, not model events.
	 */
	private DefaultListModel relationModel = new DefaultListModel();
	private ExtensionsHelperImpl helper;

	private final SymbolType swimlaneType;
	private JButton addRelationButton;
	private JLabel jLabel2;
	private JScrollPane relationScrollPane;
	private JList relationsList;
	private JButton removeRelationButton;
	private JButton removeSwimlaneButton;
	private JLabel swimlaneTypeLabel;

	/**
	 * swimlaneType, helper and settingsModel must be set before initComponents, because
	 * createAddButton already calls getViableRelationTypes, which reads all three.
	 */
	public SwimlaneSettingPanel(SymbolType type,
			SwimlaneSettingsModel settingsModel) {
		this.swimlaneType = type;
		helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
		this.settingsModel = settingsModel;
		initComponents();
		setBorder(BorderFactory.createEmptyBorder(5, 5, 20, 5));
		setBackground(Color.WHITE);
		setOpaque(true);
		removeSwimlaneButton.setOpaque(false);
		addRelationButton.setOpaque(false);
		removeRelationButton.setOpaque(false);
		// Puts relationModel in place of the fixed list model set inside initComponents.
		relationsList.setModel(relationModel);

		relationsList.setCellRenderer(new RelationRenderer());
		// A single interval can still span several adjacent rows, which the remove handler removes
		// together.
		relationsList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		relationsList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Acts only once the selection settles, enabling remove while at least one row is
				// selected.
				if (!e.getValueIsAdjusting()) {
					removeRelationButton
							.setEnabled(relationsList.getSelectedIndices().length > 0);
				}
			}
		});

		// getSwimlane returns a copy, so later model changes do not reach this list by themselves.
		setSetting(settingsModel.getSwimlane(type));

		// When the repository forbids editing, hides every editing button and disables the list.
		if (!RepositoryConfigurationDudemeister.instance()
				.isSwimlaneSettingsEditable()) {
			removeSwimlaneButton.setVisible(false);
			relationsList.setEnabled(false);
			addRelationButton.setVisible(false);
			removeRelationButton.setVisible(false);
		}

		// Any model change can change which types are viable, for instance a type becoming a
		// swimlane, so each event rebuilds the drop-down; the cast holds because createAddButton
		// creates addRelationButton as a UIDropDownButton.
		settingsModel.addSwimlaneSettingsListener(new SwimlaneSettingsListener() {

			@Override
			public void swimlaneAdded(SwimlaneSettingsEvent evt) {
				updateAddRelationButton((UIDropDownButton) addRelationButton);
			}

			@Override
			public void swimlaneRemoved(SwimlaneSettingsEvent evt) {
				updateAddRelationButton((UIDropDownButton) addRelationButton);
			}

			@Override
			public void swimlaneRelationAdded(SwimlaneSettingsEvent evt) {
				updateAddRelationButton((UIDropDownButton) addRelationButton);
			}

			@Override
			public void swimlaneRelationRemoved(SwimlaneSettingsEvent evt) {
				updateAddRelationButton((UIDropDownButton) addRelationButton);
			}
		});

		removeSwimlaneButton.setIcon(new HiDpiIcon(
				URLS.createURL("icon:t16/delete.png")));
		removeSwimlaneButton.setBorderPainted(false);
	}

	public SymbolType getSwimlaneType() {
		return swimlaneType;
	}

	public void setEvenColor() {
		// Nothing
	}

	public void setOddColor() {
		// Nothing
	}

	/**
	 * Unlike the non-editable branch of the constructor, leaves the list enabled.
	 */
	public void setReadOnly() {
		removeSwimlaneButton.setVisible(false);
		addRelationButton.setVisible(false);
		removeRelationButton.setVisible(false);
	}

	private JButton createAddButton() {
		UIDropDownButton button = new UIDropDownButton(
				langBundle.getString("Add_relation"));
		updateAddRelationButton(button);
		return button;
	}

	/**
	 * Clears all actions and adds one per viable type; each action captures its type, shows it as
	 * a 16 pixel icon and calls addRelation with its id.
	 */
	private void updateAddRelationButton(UIDropDownButton button) {
		button.clear();
		for (final SymbolType type : getViableRelationTypes()) {
			Action action = new AbstractAction(type.getName()) {

				@Override
				public void actionPerformed(ActionEvent evt) {
					addRelation(type.getID());
				}
			};
			action.putValue(Action.SMALL_ICON, new _DrawableIcon(type, 16));
			button.addAction(action);
		}
	}

	/**
	 * A type is offered only if it passes three checks in order: with relations forced, a
	 * recommended relation from the swimlane type to it exists; no ModelingRules service applying
	 * to the swimlane model type rejects it; and it is neither a swimlane nor already related to
	 * this swimlane. With forcing on, a type lacking a recommended relation is skipped before any
	 * rule is asked.
	 */
	private List<SymbolType> getViableRelationTypes() {
		List<ModelingRules> modelingRules = ExtensionFramework
				.getServices(ModelingRules.class);
		ModelType swimlaneModelType = helper
				.getModelType("SWIMLANE_MODEL");
		List<SymbolType> result = new ArrayList<SymbolType>();
		for (SymbolType type : helper.getSymbolTypes()) {
			// skip relations which are not allowed when forced
			if (RepositoryConfigurationDudemeister.instance()
					.isRelationsForced()) {
				if (RepositoryConfigurationDudemeister.instance()
						.getRecommendedRelationsBetween(swimlaneType.getID(),
								type.getID()).isEmpty()) {
					continue;
				}
			}
			boolean ok = true;
			// One rejection is enough; the loop still asks every remaining rule service.
			for (ModelingRules rules : modelingRules) {
				if (rules.applyTo(swimlaneModelType)
						&& !rules.acceptSymbol(swimlaneModelType, type).isOk()) {
					ok = false;
				}
			}
			if (!ok) {
				continue;
			}
			if (!settingsModel.isSwimlane(type.getID())
					&& !isRelation(type.getID())) {
				result.add(type);
			}
		}
		return result;
	}

	/**
	 * Compares by id against the keys of a fresh copy of this swimlane's relations; a swimlane
	 * absent from the model gives an empty copy and false.
	 */
	private boolean isRelation(String type) {
		Map<SymbolType, EdgeType> swimlaneSetting = settingsModel
				.getSwimlane(swimlaneType);
		if (swimlaneSetting != null) {
			for (SymbolType relation : swimlaneSetting.keySet()) {
				if (relation.getID().equals(type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Refuses with a message when the type is already related or is a swimlane; otherwise asks for
	 * an edge type and, only if one is chosen, writes to the model first and then appends the same
	 * pair to relationModel. The model's relation-added event then rebuilds the drop-down without
	 * this type.
	 */
	private void addRelation(final String type) {
		if (isRelation(type)) {
			JOptionPane
					.showMessageDialog(
							SwimlaneSettingPanel.this,
							langBundle
									.getString("There_is_already_a_relation_defined_for_this_object_type"),
							"Duplicate relation", JOptionPane.INFORMATION_MESSAGE);
		} else if (settingsModel.isSwimlane(type)) {
			JOptionPane
					.showMessageDialog(
							SwimlaneSettingPanel.this,
							langBundle
									.getString("This_object_type_is_already_used_as_a_Swimlane."),
							langBundle
									.getString("Object_type_in_use"),
							JOptionPane.INFORMATION_MESSAGE);
		} else {
			String edgeType = chooseEdgeType(swimlaneType.getID(), type);
			if (edgeType != null) {
				SymbolType to = helper.getSymbolType(type);
				EdgeType edge = helper.getEdgeType(edgeType);
				settingsModel.addSwimlaneRelation(swimlaneType, edge, to);
				relationModel.addElement(new AbstractMap.SimpleEntry<SymbolType, EdgeType>(
						to, edge));
				scrollRelationsToBottom();
			}
		}
	}

	/**
	 * Deferred with invokeLater so the scroll bar maximum is read after the new row has been laid
	 * out.
	 */
	private void scrollRelationsToBottom() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				relationScrollPane.getVerticalScrollBar().setValue(
						relationScrollPane.getVerticalScrollBar().getMaximum());
			}
		});
	}

	/**
	 * Replaces the label text set in initComponents with the type name and a 24 pixel icon, then
	 * appends each entry; an empty map leaves the list empty.
	 */
	private void setSetting(Map<SymbolType, EdgeType> setting) {
		swimlaneTypeLabel.setText(swimlaneType.getName());
		swimlaneTypeLabel.setIcon(new _DrawableIcon(swimlaneType, 24));

		for (Map.Entry<SymbolType, EdgeType> r : setting.entrySet()) {
			relationModel.addElement(r);
		}
	}

	protected JFrame getParentFrame() {
		return Application.getMainFrame();
	}

	/**
	 * Returns the chosen edge type id, or null when the user picks none or when relations are
	 * forced and none is recommended between the two types. The chooser gets the first variant of
	 * each symbol type, so each type needs at least one variant; get(0) throws on an empty list.
	 */
	protected String chooseEdgeType(String fromType, String toType) {
		List<EdgeType> recommended = RepositoryConfigurationDudemeister
				.instance().getRecommendedRelationsBetween(fromType, toType);
		if (recommended.isEmpty()
				&& RepositoryConfigurationDudemeister.instance()
						.isRelationsForced()) {
			JOptionPane
					.showMessageDialog(
							getParentFrame(),
							langBundle
									.getString("There_are_no_possible_relations_defined_between_the_two_chosen_object_types."),
							langBundle.getString("Not_allowed"),
							JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		ModelType modelType = helper.getModelType("SWIMLANE_MODEL");
		SymbolVariant from = helper.getSymbolType(fromType).getVariants()
				.get(0);
		SymbolVariant to = helper.getSymbolType(toType).getVariants().get(0);
		Window parent = SwingUtilities.getWindowAncestor(this);
		EdgeTypeChooser chooser = new EdgeTypeChooser(parent, modelType, from,
				to, null);
		chooser.setLocationRelativeTo(parent);
		chooser.setVisible(true);
		if (chooser.getSelectedType() != null) {
			return chooser.getSelectedType().getID();
		} else {
			return null;
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		swimlaneTypeLabel = new JLabel();
		relationScrollPane = new JScrollPane();
		relationsList = new JList();
		jLabel2 = new JLabel();
		addRelationButton = createAddButton();
		removeRelationButton = new JButton();
		removeSwimlaneButton = new JButton();

		swimlaneTypeLabel.setFont(new Font("Tahoma", 1, 12));
		swimlaneTypeLabel.setText(langBundle.getString("Role"));

		relationsList.setModel(new AbstractListModel() {
			String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4",
					"Item 5" };

			public int getSize() {
				return strings.length;
			}

			public Object getElementAt(int i) {
				return strings[i];
			}
		});
		relationScrollPane.setViewportView(relationsList);

		jLabel2.setText(langBundle.getString("Relationships_to_objects_in_the_Swimlane"));

		addRelationButton.setText(langBundle.getString("Add_relation"));
		removeRelationButton.setText(langBundle.getString("Remove_relation"));
		removeRelationButton.setEnabled(false);
		removeRelationButton
				.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						removeRelationButtonActionPerformed(evt);
					}
				});

		removeSwimlaneButton
				.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						removeSwimlaneButtonActionPerformed(evt);
					}
				});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The relation label, list and buttons are indented 36 pixels under a header row with the
		// type label at the left and the remove-swimlane button pushed right.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addGroup(layout
										.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(layout
												.createSequentialGroup()
												.addGap(36, 36, 36)
												.addGroup(layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																jLabel2,
																GroupLayout.DEFAULT_SIZE,
																401,
																Short.MAX_VALUE)
														.addGroup(
																layout.createSequentialGroup()
																		.addComponent(addRelationButton)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				removeRelationButton)
																		.addGap(0,
																				0,
																				Short.MAX_VALUE))))
										.addGroup(
												GroupLayout.Alignment.TRAILING,
												layout.createSequentialGroup()
														.addContainerGap()
														.addComponent(
																swimlaneTypeLabel,
																GroupLayout.PREFERRED_SIZE,
																258,
																GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED,
																141,
																Short.MAX_VALUE)
														.addComponent(
																removeSwimlaneButton,
																GroupLayout.PREFERRED_SIZE,
																26,
																GroupLayout.PREFERRED_SIZE))
										.addGroup(layout.createSequentialGroup()
												.addGap(36, 36, 36)
												.addComponent(
														relationScrollPane,
														GroupLayout.DEFAULT_SIZE,
														401, Short.MAX_VALUE)))
								.addContainerGap()));
		// Gives the add and remove buttons the same width.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
				addRelationButton, removeRelationButton });

		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout
								.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(removeSwimlaneButton)
								.addComponent(swimlaneTypeLabel))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabel2)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(relationScrollPane,
								GroupLayout.PREFERRED_SIZE, 67,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout
								.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(addRelationButton)
								.addComponent(removeRelationButton))
						.addContainerGap(GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)));
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Removes each selected entry from the model by its related symbol type, then from the list;
	 * the list removal runs even for an item that is not a Map.Entry.
	 */
	private void removeRelationButtonActionPerformed(ActionEvent evt) {
		Object[] toRemove = relationsList.getSelectedValues();
		for (Object o : toRemove) {
			if (o instanceof Map.Entry) {
				settingsModel.removeSwimlaneRelation(swimlaneType,
						((Map.Entry<SymbolType, EdgeType>) o)
								.getKey());
			}
			relationModel.removeElement(o);
		}
	}

	/**
	 * Only tells the model; its swimlane-removed event reaches this panel's listener, which only
	 * rebuilds the drop-down.
	 */
	private void removeSwimlaneButtonActionPerformed(ActionEvent evt) {
		settingsModel.removeSwimlane(swimlaneType);
	}

	/**
	 * Shows each entry as the symbol type name, a colon and the edge type name, so a key named
	 * Task with an edge named Owns reads Task : Owns; other values keep the base renderer's text.
	 */
	private class RelationRenderer extends UIListCellRenderer {

		@Override
		public void updateRendererComponent(JLabel label, Object value) {
			super.updateRendererComponent(label, value);
			if (value instanceof Map.Entry) {
				@SuppressWarnings("unchecked")
				Map.Entry<SymbolType, EdgeType> r = (Map.Entry<SymbolType, EdgeType>) value;
				String text = r.getKey().getName() + " : "
						+ r.getValue().getName();
				label.setText(text);
			}
		}
	}

}
