/*
 * Saves one certificate's encoded bytes to a file the user picks. actionPerformed shows a save
 * dialog limited to directories and .cer or .crt names, adds a missing extension and asks before
 * overwriting. It then hands the file to saveInto, which writes the bytes and reports any
 * IOException.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.GUIUtils;
import de.dalrefen.ecard.client.model.Document;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

public class CertificateSaveAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;
    
    private static final String ACTION_NAME_KEY = "action.savecertificate";
	
	private transient FlatCertificate cert;
	
	public CertificateSaveAction( final Component parent, final FlatCertificate cert) {
		super(ACTION_NAME_KEY, parent);
		setKeyAndIcon(true);
		this.cert = cert;
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		JFileChooser filechooser = new JFileChooser() {
			

        	private static final long serialVersionUID = 1L;

        	@Override
        	public Icon getIcon(File f) {
        		// Versuche systemspezifisches Icon zu liefern
        		Icon fileIcon = FileSystemView.getFileSystemView().getSystemIcon(f);

        		if ( fileIcon == null) {

        			// Zeichne leeres Icon, falls konkretes Icon nicht geladen
        			// werden konnte
        			fileIcon = super.getIcon(f);
        		}

        		return fileIcon;
        	}
        };

        filechooser.setPreferredSize( GUIUtils.createChooserDimension(parent));
        // With the all-files filter off, only the certificate filter below is offered.
        filechooser.setAcceptAllFileFilterUsed( false);

        filechooser.addChoosableFileFilter( new FileFilter() {

        	@Override
        	public boolean accept(File f) {
        		// Directories must pass so that the user can navigate. The name test is
        		// case-sensitive, so "A.CER" is hidden.
        		return f.isDirectory() ||  f.getName().endsWith(".cer") || f.getName().endsWith(".crt");
        	}

        	@Override
        	public String getDescription() {
        		return Messages.getString("action.savecertificate.filefilter.description");
        	}
        });
        

        int value = filechooser.showSaveDialog(parent);
        if ( value == JFileChooser.APPROVE_OPTION) {
            File selectedFile = filechooser.getSelectedFile();
            // Only a name with no dot at all gets ".cer" added; e.g. "root" becomes "root.cer",
            // while "root.pem" is kept as typed.
            if (selectedFile.getName().indexOf(".") == -1) {
            	selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".cer");
			}
			if (selectedFile.exists()) {
				// Overwriting proceeds only when the dialog result equals
				// JFileChooser.APPROVE_OPTION; any other answer leaves the existing file
				// untouched.
				if (Document.getInstance().displayRedundantMessages(parent, "savecertificate.overwrite", JOptionPane.WARNING_MESSAGE, JOptionPane.QUESTION_MESSAGE, false)  == JFileChooser.APPROVE_OPTION) {
					saveInto(selectedFile);
				}
			} else {
				saveInto(selectedFile);
			}
		}
		
	}

	private void saveInto(File selectedFile) {
		// Try-with-resources closes the stream even when the write fails.
		try (FileOutputStream fos = new FileOutputStream(selectedFile)) {
			byte[] encoded = cert.getEncoded();
			fos.write(encoded);
			fos.flush();
		} catch (IOException e) {
			// Only IOException is caught here; the user gets the failure dialog and the stack
			// trace goes to the log.
			showSaveFailure();
			LOG.error(e,e);
		}
	}

	private void showSaveFailure() {
		Document.getInstance().displayRedundantMessages( parent, "savecertificate.failure", JOptionPane.INFORMATION_MESSAGE, JOptionPane.ERROR_MESSAGE, true);
	}

}
