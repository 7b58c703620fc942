package com.valrabex.codelogin.ibenative;

/**
 * This class includes all the native function build in IBE library.
 *
 */
final class IBENative {

	/**
	 * Native function that inits all the parameters need for pairings
	 * calculation
	 * 
	 * @param parameter_a
	 *            Parameter a
	 * @param parameter_b
	 *            Parameter b
	 * @param parameter_q
	 *            Parameter q
	 * @param parameter_r
	 *            Parameters r
	 * @param openClassParameters
	 *            System parameters
	 */
	final native void init(String parameter_a, String parameter_b,
			String parameter_q, String parameter_r, String[] openClassParameters);

	/**
	 * Maps a hashed name to a point
	 * @param nameHashed Hashed user identifier
	 * @return The mapped point
	 */
	final native String[] map(String nameHashed);

	/**
	 * Multiplication of a point by a big integer
	 * @param r Number to multiply by
	 * @param point Point on which the multiplication is made
	 * @return The point p = rq
	 */
	final native String[] escalar(String r, String[] point);

	/**
	 * Addition of two different points on the elliptic curve
	 * @param point1 Point 1
	 * @param point2 Point 2
	 * @return The point 1 + point2
	 */
	final native String[] addPoints(String[] point1, String[] point2);

	/**
	 * Raises a complex number to a power
	 * @param z Complex number
	 * @param c Exponent
	 * @return The complex z raised to c
	 */
	final native String[] powNumber(String[] z, String c);

	/**
	 * Addition of two numbers in the irreducible polynomial Fpz + Fpc
	 * @param a Number a to add
	 * @param b Number b to add
	 * @return The result of a + b
	 */
	final native String addNumbers(String a, String b);

	/**
	 * Calculates the inverse of a number in the irreducible finite Fp
	 * @param a Element to obtain its inverse
	 * @return Inverse of the number
	 */
	final native String modInverse(String a);

	/**
	 * XOR bit to bit of two numbers
	 * @param P First number to xor
	 * @param Q Second number to xor
	 * @return Xor of P and Q
	 */
	final native String xorNumbers(String P, String Q);

	/**
	 * Product of two numbers in the irreducible finite Fp
	 * @param z Complex that includes the p and q
	 * @param c Complex that includes the p and q
	 * @return The product in the complex
	 */
	final native String[] productComplex(String[] z, String[] c);

	/**
	 * Calculates the pairing of two points
	 * @param point1 P
	 * @param point2 Q
	 * @return The result of eT (P,Q)
	 */
	final native String[] pairing(String[] point1, String[] point2);

	/**
	 * Function recovers the number of bits r more meaningful (leftmost).
	 * @param r Number to obtain the most significant bits
	 * @param number Number of bits to cut
	 * @return The most important bits
	 */
	final native String mostSignificantBits(String r, int number);

	/**
	 * Calculates a pseudo-random number of module q
	 * @param bits Number of bits of the random
	 * @return Random
	 */
	final native String randomize(int bits);

	/**
	 *  Calculates two times a point P of the elliptic curve
	 * @param r First random used to obtain sP
	 * @param s Second random used to obtain tQ
	 * @param point Point to get double multiplying
	 * @return 2P = rQ + sP
	 */
	final native String[] dobleescalar(String r, String s, String[] point);

	/**
	 * Checks a signature
	 * @param s Number in the finite Fp
	 * @param qA Point of the elliptic curve
	 * @param q Point of the elliptic curve
	 * @param parameters System parameters
	 * @param systemParameters System parameters
	 * @return TRUE the signature is correct else FALSE
	 */
	final native String[] checkecdsa(String s, String qA, String q,
			String[] parameters, String[] systemParameters);

	/**
	 * 
	 * @param password
	 *            User password
	 * @param salt
	 *            User salt
	 * @param iterations
	 *            Number of iteration
	 * @param resultLeng
	 *            Lenght of the result
	 * @return Parameter d used to crytograpy operations
	 */
	final native String pbkdf2(String password, String salt, int iterations,
			int resultLeng);
}
