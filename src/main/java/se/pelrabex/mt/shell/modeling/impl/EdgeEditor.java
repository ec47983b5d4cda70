/*
 * A popup editor lets the user pick an edge type and set the edge's label text, font and color. It
 * either edits existing edges, taking title, type, font and color from the first one, or describes
 * a new edge between two vertices. A RelationHelper built from the types, rules, model type and
 * vertex pairs splits the types into recommended and other ones, which createListModel lays out as
 * grouped list entries. Soft hyphens in a title are shown as a visible ¬ marker while editing and
 * turned back by getLabelText. Subclasses supply onConfirm, onCancel and onHide;
 * getRecommendedType uses empty ones to get a selection without showing anything.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProfileDudemeister;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.plaf.LayerUI;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.gui.bubble.TextSettingsPanel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.list.UIGroupedList;
import se.pelrabex.mt.ui.list.UIGroupedListModel;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public abstract class EdgeEditor extends UIPopup {

	// Locale-specific resources
	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	/**
	 * Holds group headers and EdgeType entries; only EdgeType values count as a selection.
	 */
	private final UIGroupedList list;
	private final JPanel textPanel;
	private final JTextField tfTitle;
	/**
	 * Placeholder shown in gray italics while the title is empty; getLabelText maps it back to "".
	 */
	private final String emptyTitleText;

	private final TextSettingsPanel textSettings;
	private final Action textSettingsAction;
	private final RelationHelper helper;
	/**
	 * True while textSettings is added to textPanel; flipped by the text settings action.
	 */
	private boolean showTextSettings;
	/**
	 * Tooltip dismiss delay saved when the mouse enters the list, so it can be restored on exit.
	 */
	private int tooltipDelay;

	/**
	 * The collection must not be empty, since its first edge supplies model type, title, type,
	 * font and color; every edge contributes one vertex pair to the recommendations. Text starts
	 * as not edited and focus goes to the title only if focusTitle is set.
	 */
	public EdgeEditor(List<EdgeType> edgeTypes, List<ModelingRules> rules, Collection<MTCompleteEdge> edges, boolean focusTitle, DrawableIconFactory iconFactory) {
		this(edgeTypes, rules, singleEdge(edges).getModel().getType(), pairsFromEdges(edges), singleEdge(edges).getRawTitle(), singleEdge(edges).getType(),
				singleEdge(edges).getLabelFont(), singleEdge(edges).getLabelColor(), false, focusTitle, iconFactory);
	}

	/**
	 * A new edge starts with an empty title, the default font and color marked as edited, and
	 * focus on the list.
	 */
	public EdgeEditor(List<EdgeType> edgeTypes, List<ModelingRules> rules, MTCompleteVertex from, MTCompleteVertex to, EdgeType preselectedType, DrawableIconFactory iconFactory) {
		this(edgeTypes, rules, from.getModel().getType(), pairsFromVertices(from, to), "", preselectedType, getDefaultFont(), getDefaultFontColor(), true, false, iconFactory);
	}

	/**
	 * Confirms right away when the constructor found something to select. It returns false only
	 * when nothing is selected, as when no type is listed.
	 */
	public boolean autoSelect() {
		if (list.getSelectedValue() != null) {
			onConfirm();
			return true;
		}

		return false;
	}

	/**
	 * The editor is built but never shown, so its constructor's choice of preselected, default or
	 * first type is the result; autoSelect only calls the empty onConfirm. The result is null when
	 * no type can be listed.
	 */
	public static EdgeType getRecommendedType(DefaultModelingModel model, MTCompleteVertex from, MTCompleteVertex to, EdgeType edgeType, DrawableIconFactory drawableIconFactory) {
		EdgeEditor editor = new EdgeEditor(model.getEdgeTypes(), model.getModelingRules(), from, to, edgeType, drawableIconFactory) {
			@Override
			protected void onConfirm() {
			}

			@Override
			protected void onCancel() {
			}

			@Override
			protected void onHide() {
			}
		};

		editor.autoSelect();
		return editor.getSelectedType();
	}

	public EdgeType getSelectedType() {
		return (EdgeType) list.getSelectedValue();
	}

	public String getLabelText() {
		String s = tfTitle.getText();
		s = s.replaceAll("¬", "\u00AD");
		if (s.equals(emptyTitleText))
			s = "";
		return s;
	}

	/**
	 * Null unless the user changed the font in the settings panel, so callers can tell "keep the
	 * current font" from a new choice.
	 */
	public Font getSelectedFont() {
		return textSettings.isFontEdited() ? textSettings.getSelectedFont() : null;
	}

	public Color getSelectedColor() {
		return textSettings.isColorEdited() ? textSettings.getSelectedColor() : null;
	}

	public List<EdgeType> getRecommendedTypes() {
		return helper.getRecommendedRelations();
	}

	public boolean isEmpty() {
		return list.getModel().getSize() == 0;
	}

	private EdgeEditor(List<EdgeType> edgeTypes, List<ModelingRules> rules, ModelType modelType, List<Map.Entry<MTCompleteVertex, MTCompleteVertex>> pairs, String title, EdgeType preselectedType, Font font, Color fontColor, boolean textEdited, boolean focusTitle, DrawableIconFactory iconFactory) {
		super(true, true);
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.setOpaque(false);
		pnl.setPreferredSize(new Dimension(300, 200));
		add(pnl);

		// Soft hyphens are invisible in a text field, so they are shown as ¬ to be seen and
		// edited.
		title = title.replaceAll("\u00AD", "¬");

		JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// The helper must exist before createListModel, which reads its recommended and other
		// relations.
		helper = new RelationHelper(edgeTypes, rules, modelType, pairs);
		list = new UIGroupedList(createListModel(preselectedType));


		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sp.setViewportView(list);
		pnl.add(sp, BorderLayout.CENTER);

		// Selection order: the given type if it is listed, else, when none was given, the helper's
		// default if listed, else the first real element. A given type that is not listed goes
		// straight to the first element.
		List elements = this.list.getRealElements();
		if (preselectedType == null) {
			preselectedType = helper.getDefaultRelation();
		}

		if (preselectedType != null && elements.contains(preselectedType)) {
			this.list.setSelectedValue(preselectedType, true);
		} else if (elements.size() > 0) {
			this.list.setSelectedValue(elements.get(0), true);
		}
		list.setCellRenderer(new UIListCellRenderer() {
			@Override
			public void updateRendererComponent(JLabel label, Object value) {
				if (value instanceof EdgeType) {
					EdgeType type = (EdgeType) value;
					label.setIconTextGap(6);
					label.setText(type.getName());
					label.setIcon(iconFactory.createDrawableIcon(type, new Dimension(16, 16)));
				}
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// An unlimited dismiss delay keeps long type descriptions visible while the
				// pointer stays over the list.
				tooltipDelay = ToolTipManager.sharedInstance().getDismissDelay();
				ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				ToolTipManager.sharedInstance().setDismissDelay(tooltipDelay);
				list.setToolTipText(null);
			}
		});
		list.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				JList l = (JList) e.getSource();
				ListModel m = l.getModel();
				// The index is -1 only when no cell is near the point; a type's description is
				// wrapped in HTML 300 pixels wide so it wraps, and a type without one clears the
				// tooltip.
				int index = l.locationToIndex(e.getPoint());
				if (index >= 0) {
					Object element = m.getElementAt(index);
					if (element instanceof EdgeType) {
						final EdgeType type = (EdgeType) element;
						l.setToolTipText(type.getDescription().map(description -> "<html><p width=\"300\">" + description + "</p></html>").orElse(null));
					}
				} else {
					l.setToolTipText(null);
				}
			}
		});
		emptyTitleText = langBundle.getString("EdgeEditor.enterTitle");
		tfTitle = new JTextField();
		if (title == null || title.isEmpty()) {
			tfTitle.setText(emptyTitleText);
			tfTitle.setFont(tfTitle.getFont().deriveFont(Font.ITALIC));
			tfTitle.setForeground(Color.GRAY);
		} else {
			tfTitle.setFont(tfTitle.getFont().deriveFont(Font.PLAIN));
			tfTitle.setText(title);
		}

		textSettingsAction = createTextSettingsAction();
		// The inner IconBorder reserves the right edge of the field for the settings icon;
		// isOverShowMore tests against this inset.
		tfTitle.setBorder(BorderFactory.createCompoundBorder(tfTitle.getBorder(), new IconBorder(textSettingsAction)));

		// The popup may not hide while the color chooser is open, since clicks in that chooser
		// would otherwise dismiss it; focus comes back once it closes.
		textSettings = new TextSettingsPanel(this, font, fontColor, textEdited, false) {

			@Override
			protected void colorSettingsWillBeShown() {
				EdgeEditor.this.setHideable(false);
			}

			@Override
			protected void colorSettingsHidden() {
				requestFocus();
				EdgeEditor.this.setHideable(true);
			}
		};

		tfTitle.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// On first focus the placeholder is cleared and styled as normal text; existing
				// text is selected so typing replaces it.
				if (tfTitle.getText().equals(emptyTitleText)) {
					tfTitle.setText("");
					tfTitle.setForeground(Color.BLACK);
					tfTitle.setFont(tfTitle.getFont().deriveFont(Font.PLAIN));
				} else {
					tfTitle.selectAll();
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});

		// Presses on the icon area toggle the text settings and are consumed, so the caret does
		// not move; other events pass on to the field.
		JLayer<JTextField> textLayer = new JLayer<>(tfTitle, new LayerUI<JTextField>() {
			@Override
			protected void processMouseEvent(MouseEvent me, JLayer<? extends JTextField> l) {
				if (me.getButton() == MouseEvent.BUTTON1 && me.getID() == MouseEvent.MOUSE_PRESSED) {
					if (isOverShowMore(me)) {
						me.consume();
						textSettingsAction.actionPerformed(null);
						return;
					}
				}
				super.processMouseEvent(me, l);
			}

			@Override
			protected void processMouseMotionEvent(MouseEvent e, JLayer<? extends JTextField> l) {
				if (e.getID() == MouseEvent.MOUSE_MOVED) {
					if (isOverShowMore(e)) {
						tfTitle.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					} else {
						tfTitle.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
					}
				}
				super.processMouseMotionEvent(e, l);
			}

			private boolean isOverShowMore(MouseEvent me) {
				Insets ins = tfTitle.getBorder().getBorderInsets(tfTitle);
				int width = ins.right;
				// x is measured from the start of the right inset: with a field width of 200 and a
				// right inset of 17, a press at x 190 gives 190 - 183 = 7, which is over the icon.
				int x = me.getPoint().x - (tfTitle.getWidth() - width);
				return x > 0;
			}
		});

		// Ctrl+minus inserts a soft hyphen marker, turned into a soft hyphen by getLabelText()
		tfTitle.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Exactly Ctrl must be held; Shift, Meta, Alt or AltGr together with it means no
				// marker.
				int on = InputEvent.CTRL_DOWN_MASK, off = InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;
				if ((e.getModifiersEx() & (on | off)) == on) {
					if (e.getKeyCode() == KeyEvent.VK_MINUS) {
						// The selection, or just the caret when nothing is selected, is replaced
						// by one ¬.
						int dot = tfTitle.getCaret().getDot();
						int mark = tfTitle.getCaret().getMark();
						int start = Integer.min(dot, mark);
						int end = Integer.max(dot, mark);
						String oldText = tfTitle.getText();
						String prefix = oldText.substring(0, start);
						String replace = "¬";
						String suffix = oldText.substring(end);
						String newText = prefix + replace + suffix;
						int sizeChange = oldText.length() - newText.length();
						// The caret always lands right after the marker: selection 2..5 gives
						// sizeChange 2 and caret 3; no selection at 4 gives sizeChange -1 and
						// caret 5; a one-character selection gives sizeChange 0 and caret end.
						int caret = (sizeChange > 0) ? end - sizeChange : (sizeChange < 0) ? end + 1 : end;
						tfTitle.setText(newText);
						tfTitle.setCaretPosition(caret);
					}
				}
			}
		});

		// Without this mask the LayerUI receives no mouse or motion events, and the icon could not
		// be clicked.
		textLayer.setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

		textPanel = new JPanel(new BorderLayout());
		// The title field, double-click closing and initial focus only exist when exactly one
		// vertex pair is edited; with several edges only the type list is shown.
		if (pairs.size() == 1) {
			textPanel.setOpaque(false);
			textPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			textPanel.add(textLayer, BorderLayout.CENTER);
			pnl.add(textPanel, BorderLayout.SOUTH);

			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						int idx = list.locationToIndex(e.getPoint());
						if (idx != -1) {
							// locationToIndex also returns the nearest cell for clicks below the
							// last row, so the click must lie inside that cell's bounds;
							// double-clicks on group headers are ignored.
							Rectangle bounds = list.getCellBounds(idx, idx);
							if (bounds.contains(e.getPoint())) {
								Object o = list.getModel().getElementAt(idx);
								if (o instanceof EdgeType) {
									close(true);
								}
							}
						}
					}
				}
			});

			// Deferred to a later event so the focus request comes after the popup's construction
			// has finished.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (focusTitle) {
						tfTitle.requestFocusInWindow();
					} else {
						list.requestFocusInWindow();
					}
				}
			});
		}
	}

	public static Font getDefaultFont() {
		Font defaultFont = RepositoryConfigurationDudemeister.instance().getDefaultFont();
		// With the international font profile, the family is replaced by the logical "Dialog"
		// font, keeping the configured style and size.
		if (ApplicationProfileDudemeister.instance().isInternationalFont()) {
			defaultFont = new Font("Dialog", defaultFont.getStyle(), defaultFont.getSize());
		}
		return defaultFont;
	}

	public static Color getDefaultFontColor() {
		return Color.BLACK;
	}

	// Internals

	private Action createTextSettingsAction() {
		Action action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The icon is swapped between the two states before the flag flips; IconBorder
				// paints whatever SMALL_ICON holds, so the field shows the new icon.
				Icon newIcon = showTextSettings ? new HiDpiIcon(URLS.createURL("icon:ui/11")) : new HiDpiIcon(URLS.createURL("icon:ui/15"));
				putValue(Action.SMALL_ICON, newIcon);
				showTextSettings = !showTextSettings;

				// Bounds are taken before pack resizes the popup, so reposition can place it
				// relative to where it was.
				Rectangle bounds = EdgeEditor.this.getBounds();

				if (showTextSettings) {
					textPanel.add(textSettings, BorderLayout.NORTH);
				} else {
					textPanel.remove(textSettings);
				}

				EdgeEditor.this.revalidate();
				EdgeEditor.this.pack();
				EdgeEditor.this.reposition(bounds);
			}
		};
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:ui/11")));
		return action;
	}

	/**
	 * Recommended types come first under a "recommended" header; the others follow, with their own
	 * collapsible header only when both groups are non-empty.
	 */
	private UIGroupedListModel createListModel(EdgeType preselected) {
		UIGroupedListModel listModel = new UIGroupedListModel();
		if (!helper.getRecommendedRelations().isEmpty()) {
			listModel.addElement(listModel.createGroup(langBundle.getString("EdgeEditor.recommended"), false));
		}

		for (EdgeType type : helper.getRecommendedRelations()) {
			listModel.addElement(type);
		}

		if (!helper.getRecommendedRelations().isEmpty() && !helper.getNonRecommendedRelations().isEmpty()) {
			UIGroupedListModel.Group group = listModel.createGroup(langBundle.getString("EdgeEditor.others"), true);
			// The others group opens only if the preselected type is in it; a null preselection
			// keeps it collapsed.
			group.setCollapsed(!helper.getNonRecommendedRelations().contains(preselected));
			listModel.addElement(group);
		}

		for (EdgeType type : helper.getNonRecommendedRelations()) {
			listModel.addElement(type);
		}
		return listModel;
	}

	private static List<Map.Entry<MTCompleteVertex, MTCompleteVertex>> pairsFromVertices(MTCompleteVertex from, MTCompleteVertex to) {
		List<Map.Entry<MTCompleteVertex, MTCompleteVertex>> result = new ArrayList<>();
		result.add(new AbstractMap.SimpleEntry(from, to));
		return result;
	}

	private static List<Map.Entry<MTCompleteVertex, MTCompleteVertex>> pairsFromEdges(Collection<MTCompleteEdge> edges) {
		List<Map.Entry<MTCompleteVertex, MTCompleteVertex>> result = new ArrayList<>();
		for (MTCompleteEdge edge : edges) {
			result.add(new AbstractMap.SimpleEntry(edge.getFrom(), edge.getTo()));
		}
		return result;
	}

	/**
	 * Returns the first edge in iteration order, or null for an empty collection.
	 */
	private static MTCompleteEdge singleEdge(Collection<MTCompleteEdge> edges) {
		return edges.isEmpty() ? null : edges.iterator().next();
	}

	/**
	 * Right inset is fixed at construction from the icon's width plus one pixel; painting draws
	 * the action's current icon at the right edge, 2 pixels below the top.
	 */
	private static class IconBorder implements Border {

		private Action showMoreAction;
		private Insets insets;

		public IconBorder(Action showMoreAction) {
			this.showMoreAction = showMoreAction;
			int rw = (showMoreAction == null) ? 0 : getShowMoreIcon().getIconWidth();
			insets = new Insets(1, 1, 1, rw + 1);
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
			Graphics2D g2 = (Graphics2D) g.create();
			x = x + w - getShowMoreIcon().getIconWidth();
			getShowMoreIcon().paintIcon(c, g2, x, y + 2);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return insets;
		}

		@Override
		public boolean isBorderOpaque() {
			return true;
		}

		private Icon getShowMoreIcon() {
			return (Icon) showMoreAction.getValue(Action.SMALL_ICON);
		}
	}
}
