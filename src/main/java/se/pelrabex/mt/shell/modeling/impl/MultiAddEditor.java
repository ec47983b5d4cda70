/*
 * Popup that asks for a base title and a layout, then computes where to place several symbols
 * inside a selection rectangle. The constructor builds the form, seeds the row and column counts
 * from the selection and symbol size, and ties spinner enabling to the rectangle option. getAdded
 * turns the current form values into one symbol-sized Rectangle per symbol, placed either on an
 * evenly spaced grid or on a circle. Nothing is cached, so each call reflects the form as it
 * stands.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.list.UIGroupedList;

public abstract class MultiAddEditor extends UIPopup {

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private UIGroupedList list;
	/**
	 * Area the symbols are placed in; every position is computed from it.
	 */
	private Rectangle selectionBounds;
	/**
	 * Size of every rectangle produced; also used to estimate the default counts.
	 */
	private Dimension symbolSize;

	/**
	 * Creates new form MultiAddEditor
	 */
	public MultiAddEditor(Rectangle selectionBounds, Dimension symbolSize) {
		super(true);
		this.selectionBounds = selectionBounds;
		this.symbolSize = symbolSize;
		// Must run first, since every following line uses the components it creates.
		initComponents();

		rbRectangular.setOpaque(false);
		rbCircular.setOpaque(false);

		setDefaultValues();

		// One listener is enough: the two radio buttons share a ButtonGroup, so choosing circular
		// fires a DESELECTED event here, which disables rows and columns and enables count.
		rbRectangular.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean selected = e.getStateChange() == ItemEvent.SELECTED;
				spRows.setEnabled(selected);
				spColumns.setEnabled(selected);
				spCount.setEnabled(!selected);
			}
		});

		tfTitle.setText(langBundle.getString("MultiAddEditor.newSymbol"));
		// Deferred until pending events are processed, so the popup can be shown first; typing
		// then replaces the whole default title.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				tfTitle.selectAll();
				tfTitle.requestFocusInWindow();
			}
		});
	}

	public List<Rectangle> getAdded()
	{
		return calculateResult();
	}

	public String getBaseTitle()
	{
		return tfTitle.getText();
	}

	private void setDefaultValues()
	{
		// Estimates how many symbols fit, allowing 50 px extra per row and 60 px per column, and
		// never fewer than one. For a 400×300 selection and an 80×40 symbol: 300 / 90 = 3 rows and
		// 400 / 140 = 2 columns.
		int rowHeight = symbolSize.height + 50;
		spRows.setValue(Math.max(1, selectionBounds.height / rowHeight));

		int columnWidth = symbolSize.width + 60;
		spColumns.setValue(Math.max(1, selectionBounds.width / columnWidth));
	}

	private Rectangle getCircleBounds()
	{
		// Square with the selection's shorter side, anchored at its top-left corner, so a wide
		// selection puts the circle at its left end.
		return new Rectangle(selectionBounds.x, selectionBounds.y, Math.min(selectionBounds.width, selectionBounds.height), Math.min(selectionBounds.width, selectionBounds.height));
	}

	private List<Rectangle> calculateResult()
	{
		List<Rectangle> result = new ArrayList<>();

		// The radio buttons share a ButtonGroup, so at most one of the two blocks runs.
		if (rbRectangular.isSelected())
		{
			int rows = (Integer) spRows.getValue();
			int columns = (Integer) spColumns.getValue();

			// Splitting into count + 1 steps leaves a margin of one step on each side: width 400
			// with 3 columns gives a step of 100 and centres at x + 100, x + 200 and x + 300.
			double rowStep = (double)selectionBounds.height / (rows + 1);
			double columnStep = (double)selectionBounds.width / (columns + 1);

			for (int row=0; row < rows; row++)
			{
				for (int column=0; column < columns; column++)
				{
					Point2D center = new Point2D.Double(
						selectionBounds.x + columnStep * (column + 1),
						selectionBounds.y + rowStep * (row + 1));

					// Truncates the centre to whole pixels and shifts by half the symbol size to
					// reach the top-left corner.
					result.add(new Rectangle((int)center.getX() - symbolSize.width / 2, (int)center.getY() - symbolSize.height / 2, symbolSize.width, symbolSize.height));
				}
			}
		}

		if (rbCircular.isSelected())
		{
			int count = (Integer)spCount.getValue();

			// Starts at -π/2, straight above the centre, because screen y grows downward; each
			// added step then moves clockwise. With count 4 the symbols sit at top, right, bottom
			// and left.
			double angle = -Math.PI / 2;
			// The spinner model keeps count at 1 or more, so the step is finite.
			double step = 2 * Math.PI / count;
			Rectangle circleBounds = getCircleBounds();
			// Integer division happens before widening: a width of 101 gives radius 50.
			double radius = circleBounds.width / 2;
			Point2D center = new Point2D.Double(circleBounds. x + circleBounds.width / 2, circleBounds.y + circleBounds.height / 2);

			for (int i=0; i < count; i++)
			{
				double x = center.getX() + radius * Math.cos(angle);
				double y = center.getY() + radius * Math.sin(angle);

				result.add(new Rectangle((int)(x - symbolSize.width / 2), (int)(y - symbolSize.height / 2), symbolSize.width, symbolSize.height));

				angle += step;
			}
		}

		return result;
	}

	/**
	 * Initializes the form components and their layout.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		buttonGroup1 = new javax.swing.ButtonGroup();
		jLabel1 = new javax.swing.JLabel();
		tfTitle = new javax.swing.JTextField();
		rbRectangular = new javax.swing.JRadioButton();
		spRows = new javax.swing.JSpinner();
		jLabel2 = new javax.swing.JLabel();
		spColumns = new javax.swing.JSpinner();
		jLabel3 = new javax.swing.JLabel();
		rbCircular = new javax.swing.JRadioButton();
		spCount = new javax.swing.JSpinner();
		jLabel4 = new javax.swing.JLabel();

		jLabel1.setText(langBundle.getString("MultiAddEditor.title")); // NOI18N

		buttonGroup1.add(rbRectangular);
		// Rectangular is the default, so count starts disabled below while rows and columns stay
		// enabled.
		rbRectangular.setSelected(true);
		rbRectangular.setText(langBundle.getString("MultiAddEditor.rectangle")); // NOI18N

		// Each spinner model limits its count to 1–100; count starts at 5.
		spRows.setModel(new javax.swing.SpinnerNumberModel(1, 1, 100, 1));

		jLabel2.setText(langBundle.getString("MultiAddEditor.rows")); // NOI18N

		spColumns.setModel(new javax.swing.SpinnerNumberModel(1, 1, 100, 1));

		jLabel3.setText(langBundle.getString("MultiAddEditor.columns")); // NOI18N

		buttonGroup1.add(rbCircular);
		rbCircular.setText(langBundle.getString("MultiAddEditor.circle")); // NOI18N

		spCount.setModel(new javax.swing.SpinnerNumberModel(5, 1, 100, 1));
		spCount.setEnabled(false);

		jLabel4.setText(langBundle.getString("MultiAddEditor.symbols")); // NOI18N

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabel1)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(tfTitle, javax.swing.GroupLayout.DEFAULT_SIZE, 258, Short.MAX_VALUE))
					.addComponent(rbRectangular)
					.addGroup(layout.createSequentialGroup()
						.addGap(12, 12, 12)
						.addComponent(spRows, javax.swing.GroupLayout.PREFERRED_SIZE, 59, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabel2)
						.addGap(18, 18, 18)
						.addComponent(spColumns, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(jLabel3))
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
							.addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
								.addGap(12, 12, 12)
								.addComponent(spCount))
							.addComponent(rbCircular, javax.swing.GroupLayout.Alignment.LEADING))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabel4)))
				.addContainerGap())
		);

		// Gives the rows and columns spinners the same width.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {spColumns, spRows});

		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(tfTitle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, 18)
				.addComponent(rbRectangular)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(spRows, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel2)
					.addComponent(spColumns, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel3))
				.addGap(18, 18, 18)
				.addComponent(rbCircular)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(spCount, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel4))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JRadioButton rbCircular;
	private javax.swing.JRadioButton rbRectangular;
	private javax.swing.JSpinner spColumns;
	private javax.swing.JSpinner spCount;
	private javax.swing.JSpinner spRows;
	private javax.swing.JTextField tfTitle;
}
