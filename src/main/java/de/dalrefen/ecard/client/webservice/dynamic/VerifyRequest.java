package de.dalrefen.ecard.client.webservice.dynamic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A request to verify the given signed files.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyRequest extends ProcessRequest {
}
