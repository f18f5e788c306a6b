package de.dalrefen.ecard.client.webservice.client.service.ports;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Client side of the enum {@code application} of the port service
 * ({@code service.ports.MultiClient}), in the form a wsimport client would have.
 */
@XmlType(name = "application")
@XmlEnum
public enum Application {

    @XmlEnumValue("DrarirenIntegratedSigner")
    DRARIREN_INTEGRATED_SIGNER,
    @XmlEnumValue("DrarirenSigner")
    DRARIREN_SIGNER

}
