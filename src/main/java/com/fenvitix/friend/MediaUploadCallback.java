/*
 * Turns the response of a Graph API media upload into a single reply on plugin channel 201, tagged
 * with the method id and sequence id fixed at construction; each completion logs and sends exactly
 * one result.
 */
package com.fenvitix.friend;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.fenvitix.api.INTLResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

class MediaUploadCallback implements GraphRequest.Callback {

	private boolean isVideo;
	protected int methodId;
	protected String seqId;
	public MediaUploadCallback(boolean isVideo, int methodId, String seqId) {
		this.isVideo = isVideo;
		this.methodId = methodId;
		this.seqId = seqId;
	}

	@Override
	public void onCompleted(GraphResponse response) {
		// A missing response gets -1 for both codes, kept apart from the 9999 that marks a Graph
		// error.
		if (response == null) {
			INTLLog.w("[" + seqId + "]upload media failed with null response");
			IT.onPluginRetCallback(201, new INTLResult(this.methodId, -1, -1, "upload media failed with null response"), seqId);
			return;
		}
		
		// A non-null response.getError() means failure: code 9999 with response.getError().getErrorCode() as the
		// third-party code. Otherwise success with 0, 0.
		if (response.getError() != null) {
			INTLLog.w("[" + seqId + "]upload media failed : " + response.getError());
			IT.onPluginRetCallback(201, new INTLResult(this.methodId, 9999, response.getError().getErrorCode(), "upload media failed : " + response.getError()), seqId);
		} else {
			INTLLog.i("[" + seqId + "]upload media complete");
			IT.onPluginRetCallback(201, new INTLResult(this.methodId, 0, 0, ""), seqId);
		}
	}

}
