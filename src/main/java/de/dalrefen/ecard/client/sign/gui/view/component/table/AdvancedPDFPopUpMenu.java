package de.dalrefen.ecard.client.sign.gui.view.component.table;

import de.dalrefen.ecard.client.action.AbstractSignerAction;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf.AdvancedPDFDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JPopupMenu;

/**
 * Right-click menu on a PDF in the file table of the sign process: opens the signature field
 * dialog for the file, where a free field is chosen or new fields are drawn. Usable only when the
 * licence for extended PDF signatures allows it.
 */
public class AdvancedPDFPopUpMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;

	private static final String LICENCE_KEY = "process/sign/options/extended_pdfsignature";

	public AdvancedPDFPopUpMenu(File pdfFile, ProcessName processName) {
		OpenDialogAction action = new OpenDialogAction(pdfFile, processName);
		action.setEnabled(Document.getInstance().getProductFunctions().getLicence(LICENCE_KEY).useInProcess());
		add(action);
	}

	private class OpenDialogAction extends AbstractSignerAction {

		private static final long serialVersionUID = 1L;

		private final File pdfFile;

		private final transient ProcessName processName;

		OpenDialogAction(File pdfFile, ProcessName processName) {
			super("popup.pdf.signaturefields", AdvancedPDFPopUpMenu.this);
			setKeyAndIcon(true);
			this.pdfFile = pdfFile;
			this.processName = processName;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// the dialog shows itself
			new AdvancedPDFDialog(processName, pdfFile);
		}
	}
}
