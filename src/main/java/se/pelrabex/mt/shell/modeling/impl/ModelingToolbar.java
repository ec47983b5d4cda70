/*
 * Builds a panel of tool bars from groups of modeling actions, one tool bar per top-level group,
 * and lets digit keys, with or without Shift, pick an action by its position. setupToolBar must
 * run before selectWithKey, because it creates actionMap and nextActions; each call throws away
 * all earlier buttons and rebuilds them. A nested group with several sub-actions becomes one main
 * button whose action swaps among wrapper actions, plus a drop-down button that opens
 * ToolPreferences. nextActions links those wrappers in a ring, so pressing the same key again
 * steps through them. select and cancelSelect set the selected state of buttons by type ID.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProperties;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.mt.gui.ToolPreferences;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.layouts.UIWrappedLayout;

public class ModelingToolbar extends JPanel {

	/**
	 * Width of the strut added after each button group, which separates groups inside a tool bar.
	 */
	private static final int GROUP_SPACING = 15;

	/**
	 * Last digit stroke handled by selectWithKey; a repeat of it cycles within a group.
	 */
	private KeyStroke lastKeyStroke;
	private long lastKeyStrokeTime = System.currentTimeMillis();
	/**
	 * Maps key slot (position + 1) to that slot's current action; only filled for groups with
	 * num-key selection, and a later such group overwrites slots of an earlier one.
	 */
	private Map<Integer, Action> actionMap;
	/**
	 * Each wrapper action to the next wrapper of the same button; the last wraps to the first.
	 */
	private Map<Action, Action> nextActions;
	private ResourceBundle langBundle;
	/**
	 * Every button made by createToolButton, drop-down buttons included, searched by select and
	 * cancelSelect.
	 */
	private Set<UIToolButton> buttons = new HashSet<>();
	/**
	 * Dismiss delay saved on mouse enter and restored on exit; one value shared by all buttons.
	 */
	private int tooltipDelay;

	public ModelingToolbar(ResourceBundle langBundle)
	{
		this.langBundle = langBundle;

		setLayout(new UIWrappedLayout(FlowLayout.LEFT, 0, 1));
	}

	public void setupToolBar(List<ModelingActionGroup> groups)
	{
		// Clearing first keeps old buttons, key slots and rings from surviving a rebuild.
		removeAll();
		buttons.clear();
		actionMap = new HashMap<>();
		nextActions = new HashMap<>();

		for (ModelingActionGroup theGroup : groups)
		{
			addToolBar(theGroup.getChildren());
		}

		revalidate();
	}

	/**
	 * True for any of the twenty strokes in keyMap, even if no action fills that slot.
	 */
	public boolean isKeySelector(KeyStroke ks)
	{
		return keyMap.containsKey(ks);
	}

	public void selectWithKey(KeyStroke ks)
	{
		// Shift+3 gives slot 13, which only acts if some num-key group has at least 13 entries.
		Integer pos = keyMap.get(ks);

		if (pos != null && actionMap.containsKey(pos))
		{
			Action action  = actionMap.get(pos);

			long timeSinceLast = System.currentTimeMillis() - lastKeyStrokeTime;

			// Pressing the same key again cycles to the next action in the group
			if (ks.equals(lastKeyStroke) &&
					(nextActions.containsKey(action)))
			{
				action = nextActions.get(action);
				actionMap.put(pos, action);
			}

			// For a wrapper this also puts it on its button and marks its inner action selected.
			action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		}

		// Recorded even when nothing matched, so any other key breaks the repeat chain.
		lastKeyStroke = ks;
		lastKeyStrokeTime = System.currentTimeMillis();
	}

	public void cancelSelect()
	{
		// Clearing this makes the next digit press start fresh instead of cycling.
		lastKeyStroke = null;
		buttons.stream().filter((b) -> (b.getTypeID() != null)).forEach((b) -> {
			b.setSelected(false);
		});
	}

	public void select(String typeID)
	{
		cancelSelect();

		if (typeID != null)
			buttons.stream().filter((b) -> (typeID.equals(b.getTypeID()))).findAny().ifPresent((b) -> {
				b.setSelected(true);
			});
	}

	private void addToolBar(List<ModelingAction> actions)
	{
		UIToolBar toolBar = new UIToolBar(FlowLayout.LEFT);
		toolBar.setFloatable(false);
		toolBar.setOpaque(true);
		add(toolBar);

		for (ModelingAction action : actions)
		{
			if (action instanceof ModelingActionGroup)
			{
				// A nested group adds its children with its own num-key setting; a plain action is
				// a group of one without num keys.
				boolean selectWithNumKeys = ((ModelingActionGroup) action).isSelectWithNumKeys();
				addButtonGroup(toolBar, ((ModelingActionGroup)action).getChildren(), selectWithNumKeys);
			}
			else
				addButtonGroup(toolBar, Arrays.asList(action), false);
		}
	}

	private void addButtonGroup(JToolBar toolBar, List<ModelingAction> actions, boolean useNumKeys)
	{
		UIToolButton prevButton = null;
		for (int i=0; i < actions.size(); i++)
		{
			UIToolButton button;
			ModelingAction modelingAction = actions.get(i);

			List<ModelingAction> subActions = modelingAction instanceof ModelingActionGroup ? ((ModelingActionGroup) modelingAction).getChildren() : Arrays.asList(modelingAction);

			// Button types: 0 = left, 1 = middle, 2 = right, 3 = more, 4 = single, 5 = more (right end)
			boolean lastButton = i == actions.size() - 1;
			// Three entries give types 0, 1, 2; a lone single action gets 4. A multi-action last
			// entry keeps its main button as 1 (or 0 if also first) and its drop-down becomes 5.
			int buttonType = i == 0 ? 0 : lastButton ? 2 : 1;
			int moreType = 3;
			if (buttonType == 2 && subActions.size() > 1 && lastButton)
			{
				buttonType = 1;
				moreType = 5;
			}
			else if (buttonType == 0 && subActions.size() > 1 && lastButton)
			{
				moreType = 5;
			}
			else if (buttonType == 0 && subActions.size() == 1 && lastButton)
			{
				buttonType = 4;
			}

			Action action;

			if (subActions.size() == 1)
			{
				action = subActions.get(0).getSwingAction();

				String name = (String) action.getValue(Action.NAME);
				String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
				String description = (String) action.getValue(Action.LONG_DESCRIPTION);

				setNameAndTooltip(action, name, tooltip, description, useNumKeys ? i : -1);

				toolBar.add(button = createToolButton(buttonType, action));
			}
			else
			{
				// The no-op action only exists so the button can be passed to createWrappers; it
				// is replaced by the first wrapper below.
				button = createToolButton(buttonType, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
					}
				});

				List<Action> wrapperActions = createWrappers(subActions, button, useNumKeys ? i : -1);
				for (int j=0; j < wrapperActions.size(); j++) {
					// With three wrappers this gives 0→1, 1→2, 2→0.
					int nextIndex = (j + 1) % wrapperActions.size();
					nextActions.put(wrapperActions.get(j), wrapperActions.get(nextIndex));
				}

				button.setAction(action = wrapperActions.get(0));

				// When hidden, the main button is not added and the last component already in the
				// tool bar is removed; the drop-down then opens from the previous button.
				Boolean hide = Boolean.TRUE.equals(modelingAction.getSwingAction().getValue("hideActionButton"));
				if (!hide)
					toolBar.add(button);
				else
					toolBar.remove(toolBar.getComponentCount() - 1);

				UIToolButton moreButton = createToolButton(moreType, createShowToolPreferencesAction(hide ? prevButton : button, wrapperActions, ((ModelingActionGroup)modelingAction).isEnabled()));
				moreButton.setLinkedButton(button);
				toolBar.add(moreButton);
				button.setLinkedButton(moreButton);
			}

			// Slot i + 1 makes the first entry key 1; for a multi-action entry this is its first
			// wrapper.
			if (useNumKeys)
				actionMap.put(i + 1, action);

			prevButton = button;
		}

		toolBar.add(Box.createHorizontalStrut(GROUP_SPACING));
	}

	private UIToolButton createToolButton(int buttonType, Action action)
	{
		UIToolButton button = new UIToolButton(buttonType, action);
		buttons.add(button);
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// Raising the delay to the maximum keeps the tooltip shown while the pointer stays
				// on the button.
				tooltipDelay = ToolTipManager.sharedInstance().getDismissDelay();
				ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				ToolTipManager.sharedInstance().setDismissDelay(tooltipDelay);
			}
		});
		// Only the action passed here gets the button; wrappers set later via setAction do not.
		action.putValue("source", button);

		return button;
	}

	private List<Action> createWrappers(final List<ModelingAction> actions, final UIToolButton parent, int acceleratorNumber)
	{
		List<Action> wrappers = new ArrayList<>();

		for (ModelingAction ma : new ArrayList<>(actions)) {
			final Action action = ma.getSwingAction();
			Action wrapper = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {

					// Putting this wrapper on the button makes it show the last chosen tool.
					if (parent != null)
						parent.setAction(this);
					action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

					for (ModelingAction other : actions)
					{
						// Marks the chosen inner action true and clears the rest;
						// createShowToolPreferencesAction reads these marks.
						other.getSwingAction().putValue(Action.SELECTED_KEY, other.getSwingAction() == action ? true : null);
					}
				}
			};

			String name = (String) action.getValue(Action.NAME);
			String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
			String description = (String) action.getValue(Action.LONG_DESCRIPTION);

			setNameAndTooltip(wrapper, name, tooltip, description, acceleratorNumber);
			// Icon, inner action and enabled state are copied once, at creation.
			wrapper.putValue(Action.SMALL_ICON, action.getValue(Action.SMALL_ICON));

			wrapper.putValue("InnerAction", action);
			wrapper.setEnabled(action.isEnabled());
			wrappers.add(wrapper);
		}

		return wrappers;
	}

	private void setNameAndTooltip(Action a, String name, String tooltip, String description, int acceleratorNumber) {
		a.putValue(Action.NAME, name);

		// When the property is false, numbered actions lose their tooltip entirely; unnumbered
		// ones are unaffected.
		if (acceleratorNumber >= 0 && !ApplicationProperties.getBoolean("showObjectDescriptions", true))
		{
			a.putValue(Action.SHORT_DESCRIPTION, null);
			return;
		}

		// Tooltips already in HTML are kept as given; tooltip must not be null here.
		if (!tooltip.trim().startsWith("<html>"))
		{
			StringBuilder tooltipBuilder = new StringBuilder();
			// A description gets a fixed paragraph width so the longer text wraps.
			tooltipBuilder.append("<html>").append(description == null ? "<p>" : "<p width=\"300\">").append(tooltip);
			if (acceleratorNumber >= 0)
			{
				// Index 0 shows "(1)", 9 shows "(0)", 10 shows "(Shift + 1)", matching keyMap
				// where slot 11 is Shift+1.
				if (acceleratorNumber > 9)
				{
					tooltipBuilder.append(" (");
					tooltipBuilder.append(langBundle.getString("Shift"));
					tooltipBuilder.append(" + ");
				}
				else
					tooltipBuilder.append(" (");

				tooltipBuilder.append((acceleratorNumber + 1) % 10);
				tooltipBuilder.append(")");
			}

			if (description != null)
			{
				// Newlines become HTML breaks, since the tooltip is rendered as HTML.
				description = description.replace("\n", "<br>");
				tooltipBuilder.append("<br><br>").append(description);
			}

			tooltipBuilder.append("</p></html>");

			a.putValue(Action.SHORT_DESCRIPTION, tooltipBuilder.toString());
		}
		else
			a.putValue(Action.SHORT_DESCRIPTION, tooltip);
	}

	private Action createShowToolPreferencesAction(final UIToolButton button, final List<Action> actions, boolean enabled)
	{
		Action action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Falls back to the first wrapper when no inner action is marked; if several are
				// marked, the last wins.
				Action selected = actions.get(0);

				for (Action action : actions)
				{
					if (Boolean.TRUE.equals(((Action)action.getValue("InnerAction")).getValue(Action.SELECTED_KEY)))
						selected = action;
				}

				new ToolPreferences().show(button, actions, selected);
			}
		};

		Icon dropDownArrow = null;
		try {
			// Needs a handler for the icon protocol; otherwise the error is logged and the button
			// has no icon.
			dropDownArrow = new HiDpiIcon(new URL("icon:16/dropdownarrow_small.png"));
		} catch (MalformedURLException ex) {
			Logger.getLogger(ModelingToolbar.class.getName()).log(Level.SEVERE, null, ex);
		}

		action.putValue(Action.SMALL_ICON, dropDownArrow);
		// Taken from the group once, when the tool bar is built.
		action.setEnabled(enabled);
		return action;
	}

	/**
	 * Digits 1–9 and 0 map to slots 1–10; with Shift they map to 11–20.
	 */
	private static final Map<KeyStroke, Integer> keyMap = new HashMap<>();
	static
	{
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, 0), 1);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, 0), 2);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, 0), 3);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, 0), 4);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, 0), 5);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, 0), 6);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, 0), 7);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, 0), 8);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_9, 0), 9);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, 0), 10);

		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.SHIFT_DOWN_MASK), 11);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.SHIFT_DOWN_MASK), 12);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), 13);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.SHIFT_DOWN_MASK), 14);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.SHIFT_DOWN_MASK), 15);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.SHIFT_DOWN_MASK), 16);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.SHIFT_DOWN_MASK), 17);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.SHIFT_DOWN_MASK), 18);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_9, InputEvent.SHIFT_DOWN_MASK), 19);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.SHIFT_DOWN_MASK), 20);
	}
}
