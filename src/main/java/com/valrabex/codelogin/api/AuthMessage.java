/*
 * Builds and parses the text messages of a login protocol. Outgoing messages come from the create
 * factories, each ending every field with '|' to form a body, and toString renders them as
 * TYPE_MODE|body. Incoming strings go through parse, which reads a three-letter type at positions
 * 0-2 and a mode at 4-6, then splits the body with tokenize. It files the fields by position into
 * the values table under fixed names, which callers read back with getValue. Parsed messages keep
 * no body, and built ones keep no values.
 */
package com.valrabex.codelogin.api;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

final class AuthMessage {
    private String type;
    private String mode;
    private String body;
	/**
	 * Parsed fields keyed by name; each value is a String or, for a field that held '#', a
	 * String[] produced by tokenize.
	 */
	private Hashtable<String, Object> values;
	
	/**
	 * Used only by parse, which assigns type and mode afterwards and leaves body null.
	 */
	private AuthMessage() {		
		this.values = new Hashtable<String, Object>();		
	}
	
    /**
     * mode is required, since new String throws NullPointerException on null; a null type or body
     * stays null and is left out of toString.
     */
    private AuthMessage(String type, String mode, String body) {
        if (type != null) this.type = new String(type);
        this.mode = new String(mode);
        if (body != null) this.body = new String(body);
        this.values = new Hashtable<String, Object>();      
    }
	
    /**
     * Example: createFin() gives FIN_PTC and createInt("a") gives INT_RSP|a|; a parsed ERR message
     * has a null type and no body, so it prints as _ERR.
     */
    final public String toString() {
        return ((type == null) ? "" : type)
                + ((mode == null) ? "" : ("_" + mode))
                + ((body == null) ? "" : ("|" + body));
    }
    
	/**
	 * True only for mode RSP; a parsed INT message reports false, because parseInt sets its mode
	 * to PTC even when it arrived as INT_RSP.
	 */
	protected final boolean isResponse() {
		if (mode.equals("RSP")) { return true; }
		else return false;
	}

	protected final String getType() { return type; }
	
	/**
	 * Hashtable holds no null values, so a null from get means the key was never filled for this
	 * message type.
	 */
	protected final Object getValue(String key) throws NoSuchElementException {
		Object ret = this.values.get(key);
		if (ret == null) throw new NoSuchElementException(); 
		return ret;
	}
	
	/**
	 * Creates an IDE_PTC message whose body holds the three given fields, each followed by '|'.
	 * @return the new AuthMessage object
	 */
    protected static AuthMessage createIde(String a, String g, String d) {
        // Example: createIde("a","g","d") yields IDE_PTC|a|g|d|; a null argument is appended as
        // the text null.
        StringBuffer buff = new StringBuffer();
        buff.append(a).append("|");
        buff.append(g).append("|");
        buff.append(d).append("|");
        AuthMessage am = new AuthMessage("IDE", "PTC", buff.toString());
        return am;
    }

    /**
     * Same pattern with four fields in argument order, giving SEC_PTC|b|d|j|m|.
     */
    protected static AuthMessage createSec(String b, String d, String j, String m) {
        StringBuffer buff = new StringBuffer();
        buff.append(b).append("|");
        buff.append(d).append("|");
        buff.append(j).append("|");
        buff.append(m).append("|");
        AuthMessage am = new AuthMessage("SEC", "PTC", buff.toString());
        return am;
    }

	/**
	 * Six fields in argument order, each followed by '|', under type REN and mode PTC.
	 */
	protected static AuthMessage createRen(String a, String bl, String br, String c, String x,
			String y) {
		StringBuffer buff = new StringBuffer();
        buff.append(a).append("|");
        buff.append(bl).append("|");
        buff.append(br).append("|");
        buff.append(c).append("|");
        buff.append(x).append("|");
        buff.append(y).append("|");
        AuthMessage am = new AuthMessage("REN", "PTC", buff.toString());
        return am;
	}
	
	protected static AuthMessage createNeg(String a1, String version) {
		StringBuffer buff = new StringBuffer();
		// The ### suffix puts '#' in this field, so tokenize turns it into a one-element String[]
		// rather than a String; for a1 = x the body is x###|version|.
		buff.append(a1 + "###").append("|");
		buff.append(version).append("|");
		AuthMessage am = new AuthMessage("NEG", "PTC", buff.toString());
		return am;
	}
	
	protected static AuthMessage createNegList(String reqNegItem, String[] list) {
		StringBuffer buff = new StringBuffer();
		buff.append(reqNegItem).append("|");
		// Each item is followed by '#', so [p, q] gives NEG_FIN|req|p#q#|; an empty array leaves
		// an empty field, which tokenize skips.
		for (int i = 0; i < list.length; i++)  
			buff.append(list[i]).append("#");
		buff.append("|");
		AuthMessage am = new AuthMessage("NEG", "FIN", buff.toString());
		return am;
	}	
	
    protected static AuthMessage createAut(String bl, String br, String c, String q, String r,
			String z) {
        StringBuffer buff = new StringBuffer();
        buff.append(bl).append("|");
        buff.append(br).append("|");
        buff.append(c).append("|");
        buff.append(q).append("|");
        buff.append(r).append("|");
        buff.append(z).append("|");
        AuthMessage am = new AuthMessage("AUT", "PTC", buff.toString());
        return am;
	}
	
    /**
     * The only factory here that builds a response-mode message, rendered as INT_RSP|a|.
     */
    protected static AuthMessage createInt(String a) {
        StringBuffer buff = new StringBuffer();
        buff.append(a).append("|");
        AuthMessage am = new AuthMessage("INT", "RSP", buff.toString());
        return am;
    }
    
    protected static AuthMessage createFin() {
    	// The null body leaves toString with just FIN_PTC.
    	AuthMessage am = new AuthMessage("FIN", "PTC", null);
    	return am;
    }
    
    /**
     * Positions 3 and 7 are never checked and are simply skipped. A string too short for the
     * substring calls throws StringIndexOutOfBoundsException, and a body with too few fields makes
     * list.remove throw IndexOutOfBoundsException.
     */
    protected static AuthMessage parse(String src) throws UnexpectedMessageException {
        String mode = null;
        AuthMessage am = null;
        
        // ERR and OTH carry no mode field: the body starts at position 4, as in ERR|message|, and
        // only its first field is kept.
        if (src.startsWith("ERR")) {
        	mode = src.substring(0, 3);
            String request = src.substring(4);
            if (!"ERR".equals(mode))
                throw new UnexpectedMessageException("The message to be parsed is not compliant");
            ArrayList<Object> list = tokenize(request);
            am = new AuthMessage();
            am.values.put("error_msg", list.remove(0));
            am.mode = "ERR";
            am.type = null;
        }
        else if (src.startsWith("OTH")) {
        	mode = src.substring(0, 3);
            String request = src.substring(4);
            if (!"OTH".equals(mode))
                throw new UnexpectedMessageException("The message to be parsed is not compliant");
            ArrayList<Object> list = tokenize(request);
            am = new AuthMessage();
            am.values.put("other_msg", list.remove(0));
            am.mode = "OTH";
            am.type = null;
        }
        else {
            // Characters 4-6 hold the mode; for example AUT_RSP|ok|0| gives mode RSP, type AUT and
            // body ok|0|, which is stored as msg=ok and ret_code=0.
            String f1 = src.substring(4, 7);
            if ("RSP".equals(f1)) {
                String type = src.substring(0, 3);
                String body = src.substring(8);
                if ("IDE".equals(type)) {
                    ArrayList<Object> list = tokenize(body);
                    am = new AuthMessage();
                    am.values.put("x1", list.remove(0));
                    am.values.put("w", list.remove(0));
                    am.values.put("version", list.remove(0));
                    am.mode = "RSP";
                    am.type = "IDE";
                } else if ("NEG".equals(type)) {
                    ArrayList<Object> list = tokenize(body);
                    am = new AuthMessage();
                    am.values.put("ibe_calculation", list.remove(0));
                    am.values.put("version", list.remove(0));
                    am.mode = "RSP";
                    am.type = "NEG";
                } else if ("SEC".equals(type)) {
                    ArrayList<Object> list = tokenize(body);
                    am = new AuthMessage();
                    // The first field is the identity count n, followed by five fields per
                    // identity stored with the index appended. For example, SEC_RSP|1|e|i|b|s|p|
                    // gives entity0=e, identity0=i, ibe_identity0=b, ibe_secret0=s and policy0=p.
                    // A non-numeric count throws NumberFormatException.
                    String num = (String)list.remove(0);
                    am.values.put("num_identities", num);
                    int n = Integer.parseInt(num);
                    for (int i = 0; i < n; i++) {
                        String index  = String.valueOf(i);
                        am.values.put("entity" + index, list.remove(0));
                        am.values.put("identity" + index, list.remove(0));
                        am.values.put("ibe_identity" + index, list.remove(0));
                        am.values.put("ibe_secret" + index, list.remove(0));
                        am.values.put("policy" + index, list.remove(0));
                    }
                    am.mode = "RSP";
                    am.type = "SEC";
                } else if ("REN".equals(type)) {
                    ArrayList<Object> list = tokenize(body);
                    // REN bodies use the same count-then-five-fields layout as SEC, handled by
                    // parseRen.
                    am = parseRen(list);
                } else if ("AUT".equals(type)) {
                	ArrayList<Object> list = tokenize(body);
                	am = new AuthMessage();
                	am.values.put("msg", list.remove(0));
                	am.values.put("ret_code", list.remove(0));
                	am.mode = "RSP";
                    am.type = "AUT";
                } else if ("INT".equals(type)) {
                	ArrayList<Object> list = tokenize(body);
                	am = parseInt(list);                	
                } else {
                    throw new UnexpectedMessageException("The message to be parsed is not compliant");
                }
            } else if ("PTC".equals(f1) || "FIN".equals(f1)) {
                String type = src.substring(0, 3);
                String f2 = src.substring(4, 7);
                String body = src.substring(8);
                if ("INT".equals(type) && "PTC".equals(f2)) {
                	ArrayList<Object> list = tokenize(body);
                	am = parseInt(list);                	
                } else throw new UnexpectedMessageException("The message to be parsed is not compliant");
            } else throw new UnexpectedMessageException("The message to be parsed is not compliant");
        }
        return am;
    }

	/**
	 * Consumes the list from the front, so fields must arrive in exactly this order; trailing
	 * fields beyond the counted identities are ignored.
	 */
	private static AuthMessage parseRen(ArrayList<Object> list) {
		AuthMessage am;
		am = new AuthMessage();
		String num = (String)list.remove(0);
		am.values.put("num_identities", num);
		int n = Integer.parseInt(num);
		for (int i = 0; i < n; i++) {
		    String index  = String.valueOf(i);
		    am.values.put("entity" + index, list.remove(0));
		    am.values.put("identity" + index, list.remove(0));
		    am.values.put("ibe_identity" + index, list.remove(0));
		    am.values.put("ibe_secret" + index, list.remove(0));
		    am.values.put("policy" + index, list.remove(0));
		}
		am.mode = "RSP";
		am.type = "REN";
		return am;
	}

	/**
	 * Keeps only the first field as other_msg and marks the message INT_PTC whatever mode it
	 * arrived with.
	 */
	private static AuthMessage parseInt(ArrayList<Object> list) {
		AuthMessage am;
		am = new AuthMessage();
		am.values.put("other_msg", list.remove(0));
		am.mode = "PTC";
		am.type = "INT";
		return am;
	}

	// Splits on '|'; a field containing '#' becomes a String[] of its parts
	private static ArrayList<Object> tokenize(String s) {
    	// StringTokenizer merges adjacent delimiters, so empty fields vanish: a||b yields two
    	// entries, and every later positional field shifts forward.
    	StringTokenizer st = new StringTokenizer(s, "|");
        ArrayList<Object> list = new ArrayList<Object>();
        while (st.hasMoreTokens()) {
        	String token = st.nextToken();
        	StringTokenizer sts = new StringTokenizer(token, "#");
        	int cnt = sts.countTokens();
        	// Example: a|b#c|d#|# gives a, {b, c} and {d}; the lone # has no tokens and is
        	// dropped.
        	if (cnt > 1) {
        		String[] names = new String[cnt];
        		int i = 0;
        		while (sts.hasMoreTokens()) {
        			names[i] = sts.nextToken();
        			i++;
        		}
        		list.add(names);
        	}
        	if (cnt == 1) {
        		String name = sts.nextToken();
        		// A single part that differs from the whole token means the token had '#' at its
        		// edges, so it still becomes a String[].
        		if (token.equals(name))
        			list.add(token);
        		else
        			list.add(new String[] { name });
        	}
        }
        return list;
    }

}
