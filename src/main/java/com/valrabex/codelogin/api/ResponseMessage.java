/*
 * Builds '~'-separated response strings. Each factory stores the given request id under key 60 and
 * its second argument under key 70, and toString writes the type followed by these values in that
 * order.
 */
package com.valrabex.codelogin.api;

import java.util.Hashtable;

final class ResponseMessage {	
	private String responseType;
	private Hashtable<Object, String> params;
	
	private ResponseMessage(String type) { 
		responseType = type; 
		params = new Hashtable<Object, String>();
	}
	
	protected static ResponseMessage createTextInputResponse(String reqId, String input) {
		ResponseMessage ret = new ResponseMessage("RESP_TINPUT");
		ret.params.put((byte) 60, reqId);
		ret.params.put((byte) 70, input);
		return ret;
	}
	
	protected static ResponseMessage createBinaryInputResponse(String reqId, String response) {
		ResponseMessage ret = new ResponseMessage("RESP_BINPUT");
		ret.params.put((byte) 60, reqId);
		ret.params.put((byte) 70, response);		
		return ret;
	}
	
	protected static ResponseMessage createCancelledResponse(String reqId, String request) {
		ResponseMessage ret = new ResponseMessage("RESP_CANCELLED");
		ret.params.put((byte) 60, reqId);
		ret.params.put((byte) 70, request);
		return ret;
	}
	 
	/**
	 * Example: createTextInputResponse("5","abc") prints RESP_TINPUT~5~abc~. The DELETE and CLOSE
	 * types print only the key 70 value, and other types give null.
	 */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(responseType).append("~");
		Hashtable<Object, String> ht = this.params;
		if (	"RESP_BINPUT".equals(responseType) ||
				"RESP_TINPUT".equals(responseType) || 
				"RESP_CINPUT".equals(responseType) ||
				"RESP_CANCELLED".equals(responseType)) {
			sb.append(ht.get(new Byte((byte) 60)))
			.append("~")
			.append(ht.get(new Byte((byte) 70)))
			.append("~");
		}
		else if (	"RESP_DELETE".equals(responseType) ||
					"RESP_CLOSE".equals(responseType)) {
			sb.append(ht.get(new Byte((byte) 70)))
			.append("~");
		} else { return null; }
		return sb.toString();
	}
}
