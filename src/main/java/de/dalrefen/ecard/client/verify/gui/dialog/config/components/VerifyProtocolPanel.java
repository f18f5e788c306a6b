/*
 * Builds a titled panel with a label and a row of three mutually exclusive radio buttons for the
 * report format, each button styled by a licence read from the document's product functions.
 * getVerifyProtocolType turns the current selection into a VerifyProtocolType, and
 * setVerifyProtocolType selects the matching button. A locale change discards all children and
 * builds them again, which reads the label text and the licences anew.
 */
package de.dalrefen.ecard.client.verify.gui.dialog.config.components;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.gui.view.component.buttons.AccessibleRadioButton;
import de.dalrefen.ecard.client.gui.dialog.AccessibleJLabel;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.model.licence.ProductFunctions;
import de.drariren.csl.VerifyProtocolType;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Offers HTML, PDF and XML report formats as radio buttons, each shown according to the licence
 * under process/verify/options/protocoltype/<type>.
 */
public class VerifyProtocolPanel extends JPanel implements PropertyChangeListener {

    private AccessibleRadioButton htmlProtocolTypeCheckBox;
    private AccessibleRadioButton pdfProtocolTypeCheckBox;
    private AccessibleRadioButton xmlProtocolTypeCheckBox;
    private Component protocolTypeLabel;
    private static final long serialVersionUID = -8423098621254713057L;

    /**
     * initComponents must run before initGUI, because initGUI adds and groups the buttons that
     * initComponents creates.
     */
    public VerifyProtocolPanel() {
        initComponents();
        initGUI();
        LocaleChanger.getInstance().addObserver(this);
    }

    private void initComponents() {
        // The text is read from Messages only here, so it follows a new locale only when
        // propertyChange rebuilds the panel.
        protocolTypeLabel = new AccessibleJLabel(Messages.getString("config.dialog.verificationserver.protocol.message")
                + ":");

        htmlProtocolTypeCheckBox = new AccessibleRadioButton("HTML");
        // HTML is preselected, so a fresh panel reports html.
        htmlProtocolTypeCheckBox.setSelected(true);
        pdfProtocolTypeCheckBox = new AccessibleRadioButton("PDF");
        xmlProtocolTypeCheckBox = new AccessibleRadioButton("XML");

        // Each licence key is this prefix plus the format name, for example
        // "process/verify/options/protocoltype/pdf" for the PDF button.
        String licenceTypKey = "process/verify/options/protocoltype";
        ProductFunctions productFunctions = Document.getInstance()
                .getProductFunctions();
        LicenceTyp pdfLicenceType = productFunctions.getLicence(licenceTypKey + "/pdf");
        LicenceTyp htmlLicenceType = productFunctions.getLicence(licenceTypKey + "/html");
        LicenceTyp xmlLicenceType = productFunctions.getLicence(licenceTypKey + "/xml");
        // The licence look is applied to each button before initGUI places it, so a rebuilt button
        // gets the look again.
        JComponentUtils.setLookByLicence(htmlProtocolTypeCheckBox, htmlLicenceType);
        JComponentUtils.setLookByLicence(pdfProtocolTypeCheckBox, pdfLicenceType);
        JComponentUtils.setLookByLicence(xmlProtocolTypeCheckBox, xmlLicenceType);
    }

    private void initGUI() {
        // Titel setzen:
        ComponentUtils.setTitledFocusableBorder(this, Messages.getString("config.dialog.verificationserver.protocol.title"));
        // Layout setzen:
        setLayout(new GridBagLayout());

        // Values: 
        int row = 0;
        // Column stays 0 while row is incremented after each add, so the label lands in row 0 and
        // the button row in row 1.
        int column = 0;

        // Protokoll Typ auswahl: 
        add(protocolTypeLabel, new GridBagConstraints(column, row++, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 20, 10, 5), 0, 0));
        // A left-aligned FlowLayout with a 25 pixel horizontal gap and no vertical gap lines the
        // buttons up in the order HTML, PDF, XML.
        JPanel protocolTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 25, 0));
        protocolTypePanel.add(htmlProtocolTypeCheckBox);
        protocolTypePanel.add(pdfProtocolTypeCheckBox);
        protocolTypePanel.add(xmlProtocolTypeCheckBox);
        this.add(protocolTypePanel, new GridBagConstraints(column, row++, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        // Gruppe: 
        ButtonGroup bg = new ButtonGroup();
        // The group permits only one selected button, so selecting one clears the others and the
        // setter needs no explicit deselect.
        bg.add(htmlProtocolTypeCheckBox);
        bg.add(pdfProtocolTypeCheckBox);
        bg.add(xmlProtocolTypeCheckBox);
    }

    /**
     * PDF wins over XML, and HTML is returned whenever neither is selected.
     */
    public VerifyProtocolType getVerifyProtocolType() {
        // With the group holding at most one selection, the order of checks matters only for the
        // fallback when no button is selected.
        if (pdfProtocolTypeCheckBox.isSelected()) {
            return VerifyProtocolType.pdf;
        }
        if (xmlProtocolTypeCheckBox.isSelected()) {
            return VerifyProtocolType.xml;
        }
        return VerifyProtocolType.html;
    }

    public void setVerifyProtocolType(VerifyProtocolType verifyProtocolType) {
        // Null falls back to HTML. An unmatched type leaves the current selection unchanged.
        if (verifyProtocolType == null) {
            htmlProtocolTypeCheckBox.setSelected(true);
            return;
        }
        // The null check above is required because switching on a null enum throws a
        // NullPointerException.
        switch (verifyProtocolType) {
            case html:
                htmlProtocolTypeCheckBox.setSelected(true);
                break;
            case pdf:
                pdfProtocolTypeCheckBox.setSelected(true);
                break;
            case xml:
                xmlProtocolTypeCheckBox.setSelected(true);
                break;
            // Only reached for an enum constant other than the three listed here.
            default:
                break;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // initComponents creates fresh buttons with HTML selected, so a locale change resets the
        // choice unless it is set again.
        this.removeAll();
        this.initComponents();
        this.initGUI();
        // The children were replaced, so revalidate makes the layout be computed again.
        this.revalidate();
    }
}
