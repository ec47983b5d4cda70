/*
 * Shows the symbol variants collected from model extensions as a name-sorted list and reports the
 * user's pick through a ChooserCallback. Two list models are kept: rawModel holds every variant,
 * and setFilter rebuilds filteredModel from it, so the list shows one model or the other.
 * setExtensions refills rawModel and then reapplies the current filter, which keeps both models in
 * step. A pick is reported either by a left double-click on a cell or when findChosenValue is
 * called, and the filter is checked again on both paths.
 */
package se.pelrabex.mt.shell.widgets;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.widgets.ChooserCallback;
import se.pelrabex.extensions.ui.widgets.ChooserFilter;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * List panel for choosing symbol variants.
 */
public class SymbolVariantChooserPanel extends JPanel 
	implements ChooserWidget<SymbolVariant> {

	/**
	 * Every known variant in name order; only setExtensions writes to it.
	 */
	private DefaultListModel rawModel = new DefaultListModel();
	/**
	 * The subset of rawModel that the current filter accepts, rebuilt in full on each setFilter
	 * call with a non-null filter.
	 */
	private DefaultListModel filteredModel = new DefaultListModel();
	private ChooserFilter<SymbolVariant> filter;
	private ChooserCallback<SymbolVariant> callback;
	private DrawableIconFactory iconFactory;
    
	public SymbolVariantChooserPanel(DrawableIconFactory iconFactory) {
		initComponents();
		this.iconFactory = iconFactory;
		// Renders each variant as its name beside a 24x24 icon from the icon factory at a 14-point
		// font; values that are not variants keep the base rendering.
		list.setCellRenderer(new UIListCellRenderer() {

			@Override
			public void updateRendererComponent(JLabel label, Object value) {
				super.updateRendererComponent(label, value);
				this.setFont(this.getFont().deriveFont(14.0f));
				if (value instanceof SymbolVariant) {
					SymbolVariant variant = (SymbolVariant) value;
					label.setText(variant.getName());
					label.setIcon(SymbolVariantChooserPanel.this.iconFactory.createDrawableIcon(variant, new Dimension(24, 24)));
				}
			}
		});
		// Replaces the placeholder strings that initComponents installed.
		list.setModel(rawModel);
		list.addMouseListener(new MouseAdapter() {
			
                @Override
                public void mouseReleased(MouseEvent e) {
				// Only a left-button double-click counts as a pick.
				if (e.getClickCount() == 2) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						// locationToIndex returns the nearest cell even for a point below the last
						// item, and -1 for an empty list (where getCellBounds gives null), so the
						// bounds check stops clicks on empty space from picking a variant.
						int closestIndex = list.locationToIndex(e.getPoint());
						Rectangle cellBounds = list.getCellBounds(closestIndex, closestIndex);
						if (cellBounds != null && cellBounds.contains(e.getPoint())) {
							SymbolVariant selected = (SymbolVariant) list.getModel().getElementAt(closestIndex);
							// The filter is checked again before reporting; callback is
							// dereferenced without a null check, so setCallback must have run
							// before the user can double-click.
							if (filter == null || filter.accept(selected)) {
								callback.done(Arrays.asList(selected));
							}
						}
					}
				}
			}
		});
    }

    /**
     * Builds the scroll pane and the list with placeholder items, and lays them out to fill the
     * panel at a preferred size of 400 by 300.
     */
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        list = new JList<>();

        list.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(list);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );
    }

    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JList list;

	@Override
	public void findChosenValue(ChooserCallback<SymbolVariant> callback) {
		// Reports an empty list when nothing is selected or the filter rejects the selection, and
		// a one-element list otherwise.
		SymbolVariant selected = (SymbolVariant) list.getSelectedValue();
		if (selected == null) {
			callback.done(new ArrayList<SymbolVariant>());
		} else if (filter != null && !filter.accept(selected)){
			callback.done(new ArrayList<SymbolVariant>());
		} else {
			callback.done(Arrays.asList(selected));
		}
	}

	@Override
	public void setPreselectedValue(SymbolVariant preselected) {
		// A preselection only applies when nothing is selected yet, so an earlier pick is kept;
		// passing true scrolls the value into view.
		if (list.getSelectedIndex() == -1 && preselected != null) {
			list.setSelectedValue(preselected, true);
		}
	}

	@Override
	public void setCallback(ChooserCallback<SymbolVariant> callback) {
		this.callback = callback;
	}

	@Override
	public void setFilter(ChooserFilter<SymbolVariant> filter) {
		// With a filter, the accepted variants are copied from rawModel in their sorted order and
		// shown; with null, rawModel is shown directly. JList.setModel also clears the selection.
		this.filter = filter;
		if (filter != null) {
			this.filteredModel.clear();
			for (int i = 0; i < rawModel.getSize(); i++) {
				SymbolVariant type = (SymbolVariant) rawModel.get(i);
				if (filter.accept(type)) {
					this.filteredModel.addElement(type);
				}
			}
			list.setModel(filteredModel);
		} else {
			list.setModel(rawModel);
		}
	}

	@Override
	public JComponent getChooserComponent() {
		return this;
	}

	@Override
	public void reset() {
		// The list keeps showing its current model until the next setFilter or setExtensions call,
		// which then sees the null filter and switches back to rawModel.
		list.clearSelection();
		filter = null;
	}
	
	void setExtensions(List<ModelExtension> extensions) {
		// The set merges variants that compare equal when they are reached through several types
		// or extensions.
		Set<SymbolVariant> variants = new HashSet<>();
		for (ModelExtension ext : extensions) {
			for (SymbolType type : ext.getSymbolTypes()) {
				for (SymbolVariant v : type.getVariants()) {
					variants.add(v);
				}
			}
		}
		List<SymbolVariant> sorted = new ArrayList<>(variants);
		// String.compareTo is case-sensitive, so names starting with an uppercase letter sort
		// before names starting with a lowercase one.
		Collections.sort(sorted, new Comparator<SymbolVariant>(){

			@Override
			public int compare(SymbolVariant o1, SymbolVariant o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		rawModel.clear();
		for (SymbolVariant variant : sorted) {
			rawModel.addElement(variant);
		}
		// Reapplying the stored filter rebuilds filteredModel from the new contents; with a null
		// filter rawModel is shown again.
		setFilter(this.filter);
	}
}
