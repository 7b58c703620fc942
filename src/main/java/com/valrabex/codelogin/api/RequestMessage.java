/*
 * Parses and re-serialises '~'-separated request strings whose first field names the request type.
 * parse strips the header and stores the following fields by position under byte keys, whose set
 * and order depend on the type. getParam reads these fields back, and toString writes them in the
 * same order, so a parsed message prints back to its fields with a trailing '~'. An unknown header
 * gives null from both parse and toString.
 */
package com.valrabex.codelogin.api;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.NoSuchElementException;

final class RequestMessage {
	/**
	 * Shared by all instances; it supplies the key 60 value for REQ_INFO strings that omit it, and
	 * as a byte it wraps from 127 to -128.
	 */
	private static byte counter = 0;
	
	/*
	 * Possible values for 'request type':
	 * REQ_INFO, REQ_TINPUT, REQ_BINPUT, REQ_CINPUT, REQ_DELETE, REQ_CLOSE
	 */
	private String requestType;
	private Hashtable<Object, String> params;
	
	private RequestMessage(String type) {
		requestType = type;
		params = new Hashtable<Object, String>();
	}
	
	protected final boolean isInfoRequest() { 
		return "REQ_INFO".equals(requestType);
	}
	
	protected final boolean isTextInputRequest() { 
		return "REQ_TINPUT".equals(requestType);
	}
	
	protected final boolean isBinaryInputRequest() { 
		return "REQ_BINPUT".equals(requestType);
	}
	
	 
	/**
	 * Types are recognised by prefix in the order shown; too few fields make fields.remove throw
	 * IndexOutOfBoundsException.
	 */
	protected static RequestMessage parse(String s) {
		RequestMessage ret = null;
		if (s.startsWith("REQ_INFO")) {
			ArrayList<String> fields = splitFields(s);
			ret = new RequestMessage("REQ_INFO");
			fields.remove(0); // Extract the request message header			
			// split drops trailing empty strings, so REQ_INFO~x~ leaves one field: key 61 gets x
			// and key 60 gets the counter. REQ_INFO~7~x~ stores 60=7 and 61=x.
			if (fields.size() == 1)  ret.params.put((byte) 60, String.valueOf(counter++));
			else ret.params.put((byte) 60, fields.remove(0));
			ret.params.put((byte) 61, fields.remove(0));
		}
		else if (s.startsWith("REQ_TINPUT")) {
			ArrayList<String> fields = splitFields(s);
			ret = new RequestMessage("REQ_TINPUT");
			fields.remove(0); // Extract the request message header			
			ret.params.put((byte) 60, fields.remove(0));
			ret.params.put((byte) 61, fields.remove(0));
			ret.params.put((byte) 62, fields.remove(0));
			// Key 64 takes the fourth field and key 63 the fifth; toString writes them in the same
			// order, so their positions survive a round trip.
			ret.params.put((byte) 64, fields.remove(0));
			ret.params.put((byte) 63, fields.remove(0));
		} 		
		else if (s.startsWith("REQ_CINPUT")) {
			ArrayList<String> fields = splitFields(s);
			ret = new RequestMessage("REQ_CINPUT");
			fields.remove(0); // Extract the request message header			
			ret.params.put((byte) 60, fields.remove(0));
			ret.params.put((byte) 61, fields.remove(0));
		}
		else if (s.startsWith("REQ_BINPUT")) {
			ArrayList<String> fields = splitFields(s);
			ret = new RequestMessage("REQ_BINPUT");
			fields.remove(0); // Extract the request message header			
			ret.params.put((byte) 60, fields.remove(0));
			ret.params.put((byte) 61, fields.remove(0));
			ret.params.put((byte) 65, fields.remove(0));
			ret.params.put((byte) 66, fields.remove(0));
		}
		else if (s.startsWith("REQ_DELETE")) {
			ArrayList<String> fields = splitFields(s);
			ret = new RequestMessage("REQ_DELETE");
			fields.remove(0); // Extract the request message header			
			ret.params.put((byte) 61, fields.remove(0));
		}
		else if (s.startsWith("REQ_CLOSE")) {
			ArrayList<String> fields = splitFields(s);
			ret = new RequestMessage("REQ_CLOSE");
			fields.remove(0); // Extract the request message header			
			ret.params.put((byte) 61, fields.remove(0));
		}
		return ret;
	}
		
	protected final String getParam(byte index) throws NoSuchElementException {
		// Autoboxing in parse stores Byte keys, and Byte compares by value, so the new Byte built
		// here finds them.
		String ret = this.params.get(new Byte(index));
		if (ret == null) throw new NoSuchElementException();
		return ret;		
	}
	
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(requestType).append("~");
		Hashtable<Object, String> ht = this.params;
		// Example: a parsed REQ_CINPUT~r~t prints as REQ_CINPUT~r~t~.
		if ("REQ_INFO".equals(requestType)) {
			sb.append(ht.get(new Byte((byte) 60)))
			.append("~")
			.append(ht.get(new Byte((byte) 61)))
			.append("~");
		}
		else if ("REQ_TINPUT".equals(requestType)) {
			sb.append(ht.get(new Byte((byte) 60)))
			.append("~")
			.append(ht.get(new Byte((byte) 61)))
			.append("~")
			.append(ht.get(new Byte((byte) 62)))
			.append("~")
			.append(ht.get(new Byte((byte) 64)))
			.append("~")
			.append(ht.get(new Byte((byte) 63)))
			.append("~");
		}
		else if ("REQ_CINPUT".equals(requestType)) {
			sb.append(ht.get(new Byte((byte) 60)))
			.append("~")
			.append(ht.get(new Byte((byte) 61)))
			.append("~");
		}
		else if ("REQ_DELETE".equals(requestType)) {
			sb.append(ht.get(new Byte((byte) 61)))
			.append("~");
		}
		else if ("REQ_CLOSE".equals(requestType)) {
			sb.append(ht.get(new Byte((byte) 61)))
			.append("~");
		}
		else if ("REQ_BINPUT".equals(requestType)) {
			sb.append(ht.get(new Byte((byte) 60)))
			.append("~")
			.append(ht.get(new Byte((byte) 61)))
			.append("~")
			.append(ht.get(new Byte((byte) 65)))
			.append("~")
			.append(ht.get(new Byte((byte) 66)))
			.append("~");
		} else { return null; }
		return sb.toString();
	}
	
	private static ArrayList<String> splitFields(String s) {
		// A one-character pattern treats ~ literally; inner empty fields are kept, but trailing
		// empty fields are dropped.
		String[] tmp = s.split("~");
		ArrayList<String> ret = new ArrayList<String>();
		for (int i = 0; i < tmp.length; i++) ret.add(tmp[i]);
		return ret;
	}
	
	protected final String getRequestType() { return requestType; }
}
