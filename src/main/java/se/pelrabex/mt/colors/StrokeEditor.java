/*
 * Swing panel that edits an optional line stroke (a dash pattern plus an integer width) and a
 * color, and reports each user change to listeners as a "custom-stroke" property change. Callers
 * load values with setStroke and read them back with getStroke and getColor, which return null
 * when the matching checkbox is off. Two checkboxes gate the stroke and color controls. In
 * color-mandatory mode the color checkbox is hidden and the color follows the stroke checkbox.
 * While setStroke runs it raises a suppression flag, so the listeners wired in initComponents only
 * adjust which controls are enabled, and they neither fire events nor call setStroke again.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.ui.UIBorderPicker;
import se.pelrabex.mt.ui.colors.UIColorPickerButton;

public class StrokeEditor extends JPanel
{
	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	/**
	 * True while setStroke changes controls in code. setSelected and setValue notify their
	 * listeners at once, so without this flag each programmatic change would fire an update and
	 * the checkbox handlers would call setStroke again from inside itself.
	 */
	private boolean supressUpdate = false;
	/**
	 * Color and stroke captured on the first setStroke call; the checkbox handlers restore them
	 * when a box is ticked again.
	 */
	private Color initialColor;
	private BasicStroke initialStroke;
	private boolean initialized = false;
	/**
	 * When true, the stroke checkbox alone decides whether a color is reported and whether the
	 * color button is enabled.
	 */
	private boolean colorMandatory;

	/** Creates new form StrokeEditor */
	public StrokeEditor( final boolean colorMandatory )
	{
		this.colorMandatory = colorMandatory;

		initComponents();

		// Replaces the placeholder string items set in initComponents, so the combo box holds
		// BasicStroke instances. getStroke and getStrokeIndexInModel cast and compare its items on
		// that basis.
		strokeComboBox.setModel( new DefaultComboBoxModel<BasicStroke>(
				UIBorderPicker.createPredefinedStrokesList() ) );
		strokeComboBox.setRenderer( new UIBorderPicker.StrokeRenderer() );

		// Both groups start disabled because the checkboxes start unticked; setStroke later syncs
		// them with the loaded values.
		setStrokeComponentsEnabled( false );
		setColorComponentsEnabled( false );

		// Color picks go through fireUpdate, so a color set inside setStroke is silenced by the
		// suppression flag like the other controls.
		colorButton.addPropertyChangeListener( "color", new PropertyChangeListener()
		{
			public void propertyChange( final PropertyChangeEvent evt )
			{
				fireUpdate();
			}
		} );

		strokeLabel.setText( langBundle.getString( "BorderEditor.stroke" ) );
		widthLabel.setText( langBundle.getString( "BorderEditor.width" ) );
		colorButton.setText( langBundle.getString( "BorderEditor.color" ) );

		if( colorMandatory )
			useColorCheckBox.setVisible( false );
	}

	public void setTitle( final String langStr )
	{
	}

	public Color getColor()
	{
		// A color is reported only when its governing checkbox is ticked: the color checkbox
		// normally, and the stroke checkbox in mandatory mode. Otherwise the result is null.
		return ( !colorMandatory && useColorCheckBox.isSelected() ) || ( colorMandatory && useStrokeCheckBox.isSelected() ) ? ( (UIColorPickerButton)colorButton ).getColor()
				: null;
	}

	public BasicStroke getStroke()
	{
		if( useStrokeCheckBox.isSelected() )
		{
			final BasicStroke selectedDashStroke = (BasicStroke)strokeComboBox.getSelectedItem();
			final Number number = (Number)widthSpinner.getValue();
			final int width = number.intValue();
			// Only the dash array is taken from the combo item. Width comes from the spinner and
			// caps and joins are always round, so a combo item selected with width 4 yields a
			// width-4 round stroke with that item's dashes.
			return createStroke( width, selectedDashStroke.getDashArray() );
		}
		else
			return null;
	}

	public void setStroke( final Color color, final BasicStroke stroke )
	{
		// Runs once per editor. If either argument is null on that first call, the remembered
		// color becomes black; a null stroke is replaced by the currently selected combo item.
		if( !initialized )
		{
			this.initialColor = color;
			this.initialStroke = stroke;
			if( initialColor == null || initialStroke == null )
				this.initialColor = Color.BLACK;
			if( initialStroke == null )
				this.initialStroke = (BasicStroke)strokeComboBox.getSelectedItem();

			initialized = true;
		}

		supressUpdate = true;
		// A null stroke unticks the box and resets the controls to the first dash pattern and
		// width 1, so a later tick starts from known values.
		if( stroke == null )
		{
			useStrokeCheckBox.setSelected( false );
			setStrokeComponentsEnabled( false );
			strokeComboBox.setSelectedIndex( 0 );
			widthSpinner.setValue( 1 );
		}
		else
		{
			useStrokeCheckBox.setSelected( true );
			setStrokeComponentsEnabled( true );
			final int strokeIndex = getStrokeIndexInModel( strokeComboBox.getModel(), stroke );
			strokeComboBox.setSelectedIndex( strokeIndex > -1 ? strokeIndex : 0 );
			// Line widths are rounded to the integer spinner, e.g. 2.6 becomes 3 and 2.4 becomes
			// 2.
			widthSpinner.setValue( Math.round( stroke.getLineWidth() ) );
		}
		// A null color resets the picker to black, although getColor still returns null while the
		// box is unticked.
		if( color == null )
		{
			useColorCheckBox.setSelected( false );
			setColorComponentsEnabled( false );
			( (UIColorPickerButton)colorButton ).setColor( Color.BLACK );
		}
		else
		{
			useColorCheckBox.setSelected( true );
			setColorComponentsEnabled( true );
			( (UIColorPickerButton)colorButton ).setColor( color );
		}
		supressUpdate = false;
	}

	/**
	 * Switches which checkbox governs the color button and applies the current state of that
	 * checkbox right away, without firing an update.
	 */
	public void setColorMandatory( final boolean colorMandatory )
	{
		this.colorMandatory = colorMandatory;
		if( colorMandatory )
		{
			useColorCheckBox.setVisible( false );
			colorButton.setEnabled( useStrokeCheckBox.isSelected() );
		}
		else
		{
			useColorCheckBox.setVisible( true );
			colorButton.setEnabled( useColorCheckBox.isSelected() );
		}
	}

	private void setStrokeComponentsEnabled( final boolean enabled )
	{
		strokeLabel.setEnabled( enabled );
		strokeComboBox.setEnabled( enabled );

		widthLabel.setEnabled( enabled );
		widthSpinner.setEnabled( enabled );

		// In mandatory mode the color button is enabled together with the stroke controls;
		// setColorComponentsEnabled then leaves it alone, so only one method drives the button in
		// each mode.
		if( colorMandatory )
			colorButton.setEnabled( enabled );
	}

	private void setColorComponentsEnabled( final boolean enabled )
	{
		if( !colorMandatory )
			colorButton.setEnabled( enabled );
	}

	private void fireUpdate()
	{
		if( !supressUpdate )
			firePropertyChange( "custom-stroke", "old", "new" );
	}

	private int getStrokeIndexInModel( final ComboBoxModel model, final BasicStroke stroke )
	{
		// The stroke is rebuilt at width 1 with round caps and joins before comparing, because
		// BasicStroke.equals compares every attribute. A width-5 dashed stroke therefore matches
		// the model entry that equals a width-1 round stroke with the same dashes. -1 means no
		// entry matched, and setStroke then falls back to index 0.
		final BasicStroke lookFor = createStroke( 1, stroke.getDashArray() );
		for( int i = 0; i < model.getSize(); i++ )
			if( model.getElementAt( i ).equals( lookFor ) )
				return i;
		return -1;
	}

	private static BasicStroke createStroke( final float width, final float[] dash )
	{
		// Miter limit 1 and dash phase 0. With round joins the miter limit has no visible effect,
		// and a null dash gives a solid line.
		return new BasicStroke( width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, dash, 0f );
	}

	/**
	 * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
	 * content of this method is always regenerated by the Form Editor.
	 */
	@SuppressWarnings( "unchecked" )
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents()
	{
		strokeLabel = new JLabel();
		// Width is limited to whole numbers from 1 to 10 in steps of 1, starting at 1.
		widthSpinner = new JSpinner( new SpinnerNumberModel( 1, 1, 10, 1 ) );
		widthLabel = new JLabel();
		colorButton = new UIColorPickerButton();
		useColorCheckBox = new JCheckBox();
		useStrokeCheckBox = new JCheckBox();
		strokeComboBox = new JComboBox();

		strokeLabel.setText( "Stroke:" );

		widthSpinner.addChangeListener( new ChangeListener()
		{
			public void stateChanged( ChangeEvent evt )
			{
				widthSpinnerStateChanged( evt );
			}
		} );

		widthLabel.setText( "Width:" );

		colorButton.setText( "Color" );

		useColorCheckBox.setBorder( null );
		useColorCheckBox.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent evt )
			{
				useColorCheckBoxItemStateChanged( evt );
			}
		} );

		useStrokeCheckBox.setBorder( null );
		useStrokeCheckBox.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent evt )
			{
				useStrokeCheckBoxItemStateChanged( evt );
			}
		} );

		strokeComboBox.setModel( new DefaultComboBoxModel( new String[] { "Item 1", "Item 2", "Item 3", "Item 4" } ) );
		strokeComboBox.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent evt )
			{
				strokeComboBoxItemStateChanged( evt );
			}
		} );

		GroupLayout layout = new GroupLayout( this );
		this.setLayout( layout );
		layout.setHorizontalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup(
								layout.createSequentialGroup().addGroup(
										layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addComponent(
												useColorCheckBox ).addComponent( useStrokeCheckBox ) ).addPreferredGap(
										LayoutStyle.ComponentPlacement.UNRELATED ).addGroup(
										layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addComponent(
												colorButton, GroupLayout.PREFERRED_SIZE, 123,
												GroupLayout.PREFERRED_SIZE ).addComponent( strokeLabel ) ).addGap( 23,
										23, 23 ) ).addGroup(
								GroupLayout.Alignment.TRAILING,
								layout.createSequentialGroup().addComponent( strokeComboBox,
										GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE ).addGap( 18, 18,
										18 ) ) ).addGroup(
						layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addComponent( widthLabel )
								.addComponent( widthSpinner, GroupLayout.PREFERRED_SIZE, 47,
										GroupLayout.PREFERRED_SIZE ) ).addContainerGap( GroupLayout.DEFAULT_SIZE,
				Short.MAX_VALUE ) ) );
		layout.setVerticalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup( GroupLayout.Alignment.CENTER ).addComponent( useStrokeCheckBox )
								.addComponent( strokeLabel ).addComponent( widthLabel ) )
						.addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).addGroup(
								layout.createParallelGroup( GroupLayout.Alignment.CENTER ).addComponent( widthSpinner,
										GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE )
										.addComponent( strokeComboBox, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ) ).addGap( 18,
								18, 18 ).addGroup(
								layout.createParallelGroup( GroupLayout.Alignment.CENTER ).addComponent( colorButton )
										.addComponent( useColorCheckBox ) ).addContainerGap() ) );

		// Gives the combo box and the spinner the same height so their row lines up.
		layout.linkSize( SwingConstants.VERTICAL, new Component[] { strokeComboBox, widthSpinner } );

	}// </editor-fold>//GEN-END:initComponents

	private void useStrokeCheckBoxItemStateChanged( ItemEvent evt )//GEN-FIRST:event_useStrokeCheckBoxItemStateChanged
	{//GEN-HEADEREND:event_useStrokeCheckBoxItemStateChanged
		// Enablement is updated even during suppression, so setStroke's own setSelected calls keep
		// the controls consistent.
		setStrokeComponentsEnabled( useStrokeCheckBox.isSelected() );
		if( !supressUpdate )
		{
			// Unticking clears the stroke. In mandatory mode it clears the color too, since the
			// color depends on the stroke. Ticking restores the initially captured stroke with the
			// current color.
			if( !useStrokeCheckBox.isSelected() )
				setStroke( colorMandatory ? null : getColor(), null );
			else
				setStroke( getColor(), initialStroke );
			// Called after setStroke has cleared the flag, so exactly one update reaches listeners
			// for the click.
			fireUpdate();
		}
	}//GEN-LAST:event_useStrokeCheckBoxItemStateChanged

	private void strokeComboBoxItemStateChanged( ItemEvent evt )//GEN-FIRST:event_strokeComboBoxItemStateChanged
	{//GEN-HEADEREND:event_strokeComboBoxItemStateChanged
		fireUpdate();
	}//GEN-LAST:event_strokeComboBoxItemStateChanged

	private void widthSpinnerStateChanged( ChangeEvent evt )//GEN-FIRST:event_widthSpinnerStateChanged
	{//GEN-HEADEREND:event_widthSpinnerStateChanged
		fireUpdate();
	}//GEN-LAST:event_widthSpinnerStateChanged

	private void useColorCheckBoxItemStateChanged( ItemEvent evt )//GEN-FIRST:event_useColorCheckBoxItemStateChanged
	{//GEN-HEADEREND:event_useColorCheckBoxItemStateChanged
		setColorComponentsEnabled( useColorCheckBox.isSelected() );
		if( !supressUpdate )
		{
			// Unticking clears the color and keeps the stroke rebuilt from the current controls.
			// Ticking restores the color captured on the first setStroke call, not the last one
			// picked.
			if( !useColorCheckBox.isSelected() )
				setStroke( null, getStroke() );
			else
				setStroke( initialColor, getStroke() );
			fireUpdate();
		}
	}//GEN-LAST:event_useColorCheckBoxItemStateChanged

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton colorButton;
	private JComboBox strokeComboBox;
	private JLabel strokeLabel;
	private JCheckBox useColorCheckBox;
	private JCheckBox useStrokeCheckBox;
	private JLabel widthLabel;
	private JSpinner widthSpinner;
	// End of variables declaration//GEN-END:variables

}
