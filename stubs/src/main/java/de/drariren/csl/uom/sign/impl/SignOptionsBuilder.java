/*
 * Stand-in for the maker's signature library (csl): the options of one signature creation
 * (profile, signers, timestamp service), handed to the signing functions.
 */
package de.drariren.csl.uom.sign.impl;

import de.drariren.csl.uom.res.TimestampServiceResource;
import de.drariren.csl.uom.sign.ades.AdESSignCreationPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Options for creating a signature.
 */
public class SignOptionsBuilder {

	private final List<SignerInfo> signerInfos = new ArrayList<>();
	private TimestampServiceResource defaultTimestampService;

	/**
	 * @param policy the signature level; the stand-in signers create the baseline level B-B, the
	 *            only one the program asks for
	 */
	public void setPolicy(AdESSignCreationPolicy policy) {
	}

	public void addSignerInfo(SignerInfo signerInfo) {
		signerInfos.add(signerInfo);
	}

	public List<SignerInfo> getSignerInfos() {
		return Collections.unmodifiableList(signerInfos);
	}

	/**
	 * @param timestampService the service asked for signature timestamps
	 */
	public void setDefaultTimestampService(TimestampServiceResource timestampService) {
		this.defaultTimestampService = timestampService;
	}

	public TimestampServiceResource getDefaultTimestampService() {
		return defaultTimestampService;
	}
}
