/*
 * Shows update progress as a progress bar over a read-only two-line text pane, with a Close button
 * below that starts hidden. The caller drives the bar through setValue, setProgressMax and
 * setIndeterminate, and fills the two text lines separately with setText and setSecondText. Each
 * of these calls keeps the other line. Only the Close button disposes the dialog, once
 * showCloseButton has made it visible.
 */
package se.pelrabex.extender.update.gui;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;

import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * A default updater dialog. Shows the execution of the update.
 */
public class ExtensionUpdateDialog extends UIDialog {

    private final static ResourceBundle langBundle = 
	    Babel.getInstance().getLanguageBundle();
    
    private JButton jButton1;
    private JProgressBar jProgressBar1;
    private JTextPane text;

    public ExtensionUpdateDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // initComponents set DISPOSE_ON_CLOSE, so this has to come after it; clicking the window's
        // close control now does nothing.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	jProgressBar1.setStringPainted(false);
	jButton1.setVisible(false);
	// Makes the pane render with the component's own font, so the setFont calls in setText and
	// setSecondText take effect.
	text.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
	text.setEditable(false);
	text.setOpaque(false);
	// An alpha of 0 makes the selection colour fully transparent, so selecting text shows no
	// highlight.
	text.setSelectionColor(new Color(0,0,0,0));
	setResizable(false);
    }
    
    public void setProgressBarVisible(boolean visible) {
	jProgressBar1.setVisible(visible);
    }
    
    public void showCloseButton() {
	jButton1.setVisible(true);
    }
    
    public void setValue(int step) {
	jProgressBar1.setValue(step);
    }
    
    public void setProgressMax(int max) {
	jProgressBar1.setMaximum(max);
    }
    
    public void setIndeterminate(boolean forever) {
	jProgressBar1.setIndeterminate(forever);
    }
    
    public void setText(String text) {
	String newText;
	// A limit of -1 keeps trailing empty strings, so "a\n" splits to ["a", ""] and the empty
	// second line survives. Lines after the second are dropped. Example: "Downloading\nfile.jar"
	// with setText("Done") becomes "Done\nfile.jar".
	String lines[] = this.text.getText().split("\\n", -1);
	if (lines.length > 1) {
	    newText = text+"\n"+lines[1];
	} else {
	    newText = text+"\n";
	}
	this.text.setText(newText);
	this.text.setFont(Font.decode("Roboto-14"));
    }
    
    public void setSecondText(String text) {
	String newText;
	// If the pane has no newline yet, e.g. "Done", the split gives one element and the result is
	// "\n" + text, so the first line ends up empty.
	String lines[] = this.text.getText().split("\\n", -1);
	if (lines.length > 1) {
	    newText = lines[0]+"\n"+text;
	} else {
	    newText = "\n"+text;
	}
	this.text.setText(newText);
	this.text.setFont(Font.decode("Roboto-14"));
    }
    
    private void initComponents() {
        jProgressBar1 = new JProgressBar();
	jButton1 = new JButton();
	text = new JTextPane();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

	jButton1.setText(langBundle.getString("Close"));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The bar starts 544 pixels wide and can stretch; the zero-minimum gap pushes the button
        // to the trailing edge.
        layout.setHorizontalGroup(
		layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		    	.addComponent(jProgressBar1, GroupLayout.DEFAULT_SIZE, 544, Short.MAX_VALUE)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup() 
			    .addGap(0, 0, Short.MAX_VALUE)
			    .addComponent(jButton1))
			.addComponent(text))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
		layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		    .addComponent(text, GroupLayout.DEFAULT_SIZE, 53, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		    .addComponent(jButton1)
                    .addContainerGap())
        );

        // Sizes the dialog from the preferred sizes; the constructor then makes it non-resizable.
        pack();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
	dispose();
    }

}
