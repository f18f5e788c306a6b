/*
 * Builds the verification server page of the process configuration dialog, with a protocol type
 * panel above a server panel, each laid out according to its own licence type. The getters and
 * setters delegate to these two sub-panels. load copies the URL, both certificates and the
 * protocol type from the process's VerifyConfig into them, and save writes all four back in a
 * single call. The component registers with LocaleChanger on construction. On a property change it
 * rebuilds both sub-panels and restores the values that were entered.
 */
package de.dalrefen.ecard.client.verify.gui.dialog.config.components;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.dialog.config.ProcessConfigComponent;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.verify.control.process.impl.VerifyConfig;
import de.drariren.csl.VerifyProtocolType;
import de.drariren.csl.server.CertificateValidationServer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * This class is responsible for the "Server" configuration panel of the process
 * configuration dialog.
 */
public class CertificateValidationServerConfig extends ProcessConfigComponent {

    private JPanel content;
    private final ProcessI process;
    private LicenceTyp licenceTyp = null;
    private LicenceTyp serverLicenceTyp = null;
    private LicenceTyp protocolTypeLicenceTyp = null;
    private VerifyServerPanel verifyServerPanel;
    private VerifyProtocolPanel verifyProtocolPanel;

    /**
     * Creates a new instance of this process configuration component.
     *
     * @param process the affected process
     * @param licenceTyp the licence type
     * @param serverLicenceTyp the licence type for the verification server
     * @param protocolTypeLicenceTyp the licence type for the protocol type
     */
    public CertificateValidationServerConfig(ProcessI process, LicenceTyp licenceTyp,
            LicenceTyp serverLicenceTyp,
            LicenceTyp protocolTypeLicenceTyp) {
        // The licence types are stored before initGUI, which reads two of them, and initContent
        // runs first because initGUI adds its panel into content.
        this.process = process;
        this.licenceTyp = licenceTyp;
        this.serverLicenceTyp = serverLicenceTyp;
        this.protocolTypeLicenceTyp = protocolTypeLicenceTyp;
        this.initContent();
        this.initGUI();
        // Registration comes last, once both sub-panels exist for propertyChange to read from.
        LocaleChanger.getInstance().addObserver(this);
    }

    /**
     * Initializes the content.
     */
    protected void initContent() {
        this.content = new JPanel();
        this.content.setLayout(new BorderLayout());
    }

    /**
     * Initializes the GUI elements.
     */
    private void initGUI() {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());

        // Gives each panel 5 pixels on top and both sides and 10 below.
        Insets insets = new Insets(5, 5, 10, 5);
        // Row 0 holds the protocol type panel and row 1 the server panel; both stretch
        // horizontally with weightx 1 and take no extra height.
        JComponentUtils.setLookByLicence(this.createProtocolTypePanel(), protocolTypeLicenceTyp, p,
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, insets, 0, 0));
        JComponentUtils.setLookByLicence(this.createVerifyServerPanel(), serverLicenceTyp, p,
                new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, insets, 0, 0));
        // Placing the grid at NORTH keeps the panels at the top instead of spreading them over the
        // page height.
        this.content.add(p, BorderLayout.NORTH);
    }

    private JPanel createVerifyServerPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // Only the server panel receives a licence type; createProtocolTypePanel builds its panel
        // without one.
        verifyServerPanel = new VerifyServerPanel(this.serverLicenceTyp);
        panel.add(verifyServerPanel.getView());
        return panel;
    }

    private JPanel createProtocolTypePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        this.verifyProtocolPanel = new VerifyProtocolPanel();
        panel.add(verifyProtocolPanel);
        return panel;
    }

    @Override
    public JPanel getView() {
        return this.content;
    }

    public VerifyProtocolType getVerifyProtocolType() {
        return verifyProtocolPanel.getVerifyProtocolType();
    }

    public void setVerifyProtocolType(VerifyProtocolType verifyProtocolType) {
        verifyProtocolPanel.setVerifyProtocolType(verifyProtocolType);
    }

    /**
     * These accessors need the sub-panels created by initGUI, which the constructor guarantees.
     */
    public String getVerifyServerHost() {
        return this.verifyServerPanel.getServerHost();
    }

    public void setVerifyServerHost(String host) {
        this.verifyServerPanel.setServerHost(host);
    }

    public String getVerifyServerDefaultCertificate() {
        return this.verifyServerPanel.getDefaultCertificate();
    }

    public String getVerifyServerAlternativeCertificate() {
        return this.verifyServerPanel.getAlternativeCertificate();
    }

    public void setVerifyServerDefaultCertificate(String certBase64) {
        this.verifyServerPanel.setDefaultCertificate(certBase64);
    }

    /**
     * Sets the alternative certificate, which getVerifyServerAlternativeCertificate reads back.
     */
    public void setVerifyServerCertificate(String certBase64) {
        this.verifyServerPanel.setAlternativeCertificate(certBase64);
    }

    public String getHelpContext() {
        return Messages.getResource("config.dialog.verificationserver.helpcontext");
    }

    public Icon getIcon() {
        return ComponentUtils.getIcon("config.dialog.server");
    }

    public String getTitle() {
        return Messages.getString("config.dialog.verificationserver");
    }

    public void load() {
        // The process's config must be a VerifyConfig, otherwise the cast throws
        // ClassCastException.
        VerifyConfig verifyConfig = (VerifyConfig) this.process.getConfig();
        CertificateValidationServer cvs = verifyConfig.getCertificateValidationServer();

        setVerifyServerHost(cvs.getUrl());
        setVerifyServerDefaultCertificate(cvs.getDefaultCertificateBase64());
        // The server's certificateBase64 fills the alternative certificate field.
        setVerifyServerCertificate(cvs.getCertificateBase64());
        setVerifyProtocolType(verifyConfig.getVerifyProtocolType());
    }

    public void save() {
        VerifyConfig verifyConfig = (VerifyConfig) this.process.getConfig();
        // Writes the values in the order host, default certificate, alternative certificate,
        // protocol type.
        verifyConfig.setVerifyServer(getVerifyServerHost(), getVerifyServerDefaultCertificate(), getVerifyServerAlternativeCertificate(), getVerifyProtocolType());
    }

    /**
     * The layout uses the server and protocol type licences; this licence type is only stored and
     * returned here.
     */
    public LicenceTyp getLicenceTyp() {
        return licenceTyp;
    }

    public void setLicenceTyp(LicenceTyp licenceTyp) {
        this.licenceTyp = licenceTyp;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Without removeAll, the old panel would remain a child of content. The rebuilt panels are
        // new instances, so the values shown are carried over to them.
        String host = getVerifyServerHost();
        String defaultCertificate = getVerifyServerDefaultCertificate();
        String certificate = getVerifyServerAlternativeCertificate();
        VerifyProtocolType protocolType = getVerifyProtocolType();
        // initGUI replaces both sub-panel fields, so the values are read before it and written
        // back after it.
        this.content.removeAll();
        this.initGUI();
        setVerifyServerHost(host);
        setVerifyServerDefaultCertificate(defaultCertificate);
        setVerifyServerCertificate(certificate);
        setVerifyProtocolType(protocolType);
        // Revalidation makes Swing lay out the newly added children.
        this.content.revalidate();
    }
}
