package com.valrabex.codelogin.ibenative;

import com.valrabex.codelogin.api.CodeloginLogger;
import com.valrabex.codelogin.api.IBEPrivateObject;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Provides a secure proxy for accessing the native security library.
 * 
 */
public class IBESecurityProvider {

	/** Native library accessor */
	private static IBENative nativeLibrary;

	/** System parameters set through setSP */
	private static String[] systemParameters;
	
	/**
	 * Set once in the constructor as the pairing of the fixed parameters point with itself.
	 */
	private static String[] parameterPairing;

	/** Number of bits of r*/
	public static final int numberBitsOfR = 160;

	/** Parameter a for finite field */
	protected static final String parameter_a = "0";

	/** Parameter b for finite field */
	protected static final String parameter_b = "-3";
	
	/** Parameter q for finite field */
	protected static final String parameter_q = "80000000000000000000000000000000000200014000000000000000000000000000000000010000800000020000000000000000000000000000000000080003";

	/** Parameter r for finite field */
	public static final String parameter_r = "8000000000000000000000000000000000020001";

	/** Instance reference to this singleton class */
	private static IBESecurityProvider instance = null;
	
	/** Parameters */
	private final static String parameters[] = new String[] {
			"8e03de3293660275063d1c96b7b4a9f447f692eb118a08b58564d16af5365a20df4f2ad361076bf4f7d6daca16c0d92fe1e2f92913f9223b5f8bbb0507882f8",
			"63cf21c13803608f2a68a1f263b320ab76257f3d714d40b2a1f5e9f1a86274c8cfa831f7c77d5ca9651f185fd4ebb67214ee121549e356d123d5d1ec7164a836", "1" };
	
	/**
	 * @return the parameters
	 */
	public static String[] P() {
		// Returns the same static array, not a copy. A write by any caller changes it for every
		// later call.
		return parameters;
	}

	/**
	 * @return the systemParameters
	 */
	public static String[] sP() {
		// Null until setSP has been called.
		return systemParameters;
	}
	
	
	/**
	 * @return the parameterPairing
	 */
	public static String[] PP() {
		return parameterPairing;
	}

	/**
	 * Hidden singleton's constructor.
	 */
	private IBESecurityProvider() {

		CodeloginLogger.d("CodeloginAPI",
				"IBESecurityProvider - constructor(): Contructing IBE native library");
		nativeLibrary = new IBENative();
		CodeloginLogger.d("CodeloginAPI",
				"IBESecurityProvider - constructor(): Native library initialized");
		// Order matters: nativeLibrary must be created and initialised before pairing below,
		// because pairing calls into it.
		nativeLibrary.init(parameter_a, parameter_b, parameter_q, parameter_r, parameters);
		parameterPairing = pairing(parameters, parameters);
		
		CodeloginLogger.d("CodeloginAPI",
				"IBESecurityProvider - constructor(): Native library initialized");

	}

	/**
	 * Gets an instance of IBESecurityProvider and make sure that only system is
	 * allow to build the access to the secure platform.
	 * 
	 * @param privateObject
	 *            The parameter requires an IBEPrivateObject parameter to ensure
	 *            only system can get access to this object.
	 * @return An instance of IBESecurityProvider.
	 */
	public static IBESecurityProvider getInstance(IBEPrivateObject privateObject) {
		
		final IBESecurityProvider obj;
		// instanceof is false for null, so a null argument yields null and never builds the
		// instance.
		if (!(privateObject instanceof IBEPrivateObject)) {

			obj = null;

		} else {

			// Build the instance if it is null
			if (instance == null) {
				// Built only on the first valid call. Later calls return this same object and do
				// not run the native init again.
				instance = new IBESecurityProvider();
			}

			obj = instance;
		}
		
		return obj;

	}
	
	
	public void setSP(String[] sP){
		// Stores the caller's array itself in a static field, so every user of the provider shares
		// it.
		systemParameters = sP;
	}

	/**
	 * Calls the native pseudo-random function.
	 * 
	 * @param bits Number of bits.
	 * 
	 * @return The computed random.
	 */
	public String random(int bits){
		
		return nativeLibrary.randomize(bits);
	}
	
	/**
     * Calls the native map-to-point function.
     * 
     * @param id 
     *            User id to be mapped.
     * 
     * @return The user point.
     */
	public String[] map(String id) {

        return nativeLibrary.map(id);
    }
    
    public String[] escalar(String num, String[] point){

    	return nativeLibrary.escalar(num, point);
    	
    }
    
    
    public String[] dobleescalar(String num1, String num2, String[] point){
    	
    	
    	return nativeLibrary.dobleescalar(num1, num2, point);
    }
    
    
    public String[] pairing(String[] point1, String pair1[]){
    	
    	
    	return nativeLibrary.pairing(point1, pair1);
    	
    	
    }
    
    public String[] powNumber(String[] x1, String x){
    	
    	return nativeLibrary.powNumber(x1, x);
    	
    	
    }
    
    public String[] productComplex(String[] x1, String[] x){
    	
    	return nativeLibrary.productComplex(x1, x);

    }
    
    public String PBKDF2(String clave, String digest, int it, int dlen){
    	
    	return nativeLibrary.pbkdf2(clave, digest, it, dlen);
    }
    
    
    /**
     * Returns a two-element list: a Boolean verdict, then a three-element point array.
     */
    public ArrayList<Object> checkecdsa(String s, String qA, String q, String[] parameters, String[] systemParameters){
    	
    	ArrayList<Object> array = new ArrayList<Object>();
    	String[] values = nativeLibrary.checkecdsa(s, qA, q, parameters, systemParameters);
		// Boolean.valueOf is true only for "true", ignoring case. Any other text counts as false.
		array.add(Boolean.valueOf(values[0]));
		// The native result must hold at least four entries. Otherwise indexing throws
		// ArrayIndexOutOfBoundsException.
		String[] points = new String[3];
		points[0] = values[1];
		points[1] = values[2];
		points[2] = values[3];
		array.add(points);
    	
    	return array;
    }
    /**
     * Addition of two different points on the elliptic curve
     * @param point1 Point 1
     * @param point2 Point 2
     * @return The point 1 + point2
     */
	public String[] addPoints(String[] point1, String[] point2) {

		return nativeLibrary.addPoints(point1, point2);
		
	}
	
	/**
	 * Addition of two numbers in the irreducible polynomial Fpz + Fpc
	 * @param a Number a to add
	 * @param b Number b to add
	 * @return The result of a + b
	 */
	public String addNumbers(String a, String b){
		return nativeLibrary.addNumbers(a, b);
	}
	
	
	/**
	 * Calculates the inverse of a number in the irreducible finite Fp
	 * @param a Element to obtain its inverse
	 * @return Inverse of the number
	 */
	public String modInverse(String a){
		return nativeLibrary.modInverse(a);
	}
	
	/**
	 * XOR bit to bit of two numbers
	 * @param P First number to xor
	 * @param Q Second number to xor
	 * @return Xor of P and Q
	 */
	public String xor(String P, String Q){
		return nativeLibrary.xorNumbers(P, Q);
	}
	
	
	/**
	 * Function recovers the number of bits r more meaningful (leftmost).
	 * @param r Number of bits to cut
	 * @param xor Number to obtain the most significant bits
	 * @return The most important bits
	 */
	public String mostSignificantBits(int r, String xor){
		// The argument order is the reverse of the native call: the bit count comes first here.
		return nativeLibrary.mostSignificantBits(xor, r);
	}
	
	/**
	 * Subtraction between two hexadecimal numbers
	 * @param q1 Number 1
	 * @param q2 Number 2
	 * @return q1 - q2 in hexadecimal
	 */
	public String subtract(String q1, String q2) {

		// Both inputs are hex and may carry a leading "-". Empty or non-hex text throws
		// NumberFormatException.
		BigInteger minuend = new BigInteger(q1, 16);
		BigInteger subtrahend = new BigInteger(q2, 16);

		// The result is lowercase hex. It gets a leading "-" when q2 is greater than q1.
		return minuend.subtract(subtrahend).toString(16);
		
	}
	
	
	/**
	 * Method that passes to binary one hexadecimal number, left-padded with zeros to 512 bits
	 * @param q0 Number to change
	 * @return The number in binary form
	 */
	
	public String toBits(String q0){

        // Example: "1f" gives "11111", which is padded with 507 leading zeros to 512 characters.
        BigInteger qs = new BigInteger(q0, 16);
		String s = qs.toString(2);
		int w0 =512-s.length();
		String s0 = s;
		if(w0>0){
			for(int h=0;h<w0;h++){
				s0="0".concat(s0);
			}
			return s0;
		}
		
		// Values of 512 bits or more are returned without padding or truncation.
		return s;
	}
}
