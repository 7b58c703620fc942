package com.valrabex.codelogin.api;

abstract class Base64 {

    // Attributes
    private static char[] alphabet;
    private static byte[] decodeTable;

    // Construction
    static {

        int c = 0;

        alphabet = new char[64];

        // Upper case
        for (int i = 'A'; i <= 'Z'; i++, c++) {
            alphabet[c] = (char) i;
        }
        // Lower case
        for (int i = 'a'; i <= 'z'; i++, c++) {
            alphabet[c] = (char) i;
        }
        // Digits
        for (int i = '0'; i <= '9'; i++, c++) {
            alphabet[c] = (char) i;
        }
        // Plus and slash
        alphabet[c++] = '+';
        alphabet[c++] = '/';

        decodeTable = new byte[128];

        // iterate over the decode table and pre-populate everything with -1
        // to denote illegal characters
        for (c = 0; c < decodeTable.length; c++) {
            decodeTable[c] = (byte) (-1);
        }

        // populate only legal characters with the index at which they appear
        // in the encode table
        for (c = 0; c < 64; c++) {
            decodeTable[alphabet[c]] = (byte) (c);
        }
    }

    protected static String encode(String stringToEncode) {
        byte[] stringBytes = stringToEncode.getBytes();
        char[] encoded = encode(stringBytes, stringBytes.length);
        return new String(encoded);
    }

    protected static char[] encode(byte[] data, int dataLength) {

        // number of output characters that carry data
        int len = ((dataLength << 2) +2) / 3;

        // output length, padded up to a multiple of four
        char[] out = new char[((dataLength + 2) / 3) << 2];

        for (int op = 0, i = 0; i < dataLength;) {
            // 24 bits of data
            int b0;
            int b1 = 0;
            int b2 = 0;

            b0 = (data[i++]) & 0xFF;
            if (i < dataLength) {
                b1 = (data[i++]) & 0xFF;
            }
            if (i < dataLength) {
                b2 = (data[i++]) & 0xFF;
            }

            // the most significant 6 bits
            int o0 = b0 >>> 2;

            // the least significant 2 bits of the first byte and the most
            // significant 4 bits of the second byte.
            int o1 = ((b0 & 0x03) << 4) | (b1 >>> 4);

            // the 4 least significant bits of the second byte and the 2 most
            // significant bits of the third byte.
            int o2 = ((b1 & 0x0F) << 2) | (b2 >>> 6);

            // the least significant 6 bits
            int o3 = b2 & 0x3F;

            char o0p = alphabet[o0];
            char o1p = alphabet[o1];
            char o2p = ((op + 2) < len) ? alphabet[o2] : '=';
            char o3p = ((op + 3) < len) ? alphabet[o3] : '=';

            out[op++] = o0p;
            out[op++] = o1p;
            out[op++] = o2p;
            out[op++] = o3p;
        }

        return out;
    }

    protected static byte[] decode(String encoded) {

        char[] chIn = encoded.toCharArray();

        // eat the '=' at the end
        int len = chIn.length;
        if ((len % 4) != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input "
                    + "string is not a multiple of 4.");
        }
        while ((len > 0) && (chIn[len - 1] == '=')) {
            len--;
        }

        // figure out the eventual length - it'll be 24 bits for every
        // four characters.  So basically 3/4th of the length we just found.
        int nBytesOut = (len * 3) / 4;
        byte[] out = new byte[nBytesOut];

        for (int op = 0, ip = 0; ip < len;) {
            // four chars hold 24 bits; missing chars count as zero ('A')
            char ch0 = chIn[ip++];
            char ch1 = chIn[ip++];
            char ch2 = ip < len ? chIn[ip++] : 'A';
            char ch3 = ip < len ? chIn[ip++] : 'A';

            // 24 bits (4x6)
            if ((ch0 > 127) || (ch1 > 127) || (ch2 > 127) || (ch3 > 127)) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            // the values, on decode.
            byte t0 = decodeTable[ch0];
            byte t1 = decodeTable[ch1];
            byte t2 = decodeTable[ch2];
            byte t3 = decodeTable[ch3];

            if ((t0 < 0) || (t1 < 0) || (t2 < 0) || (t3 < 0)) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            int o0 = (t0 << 2) | (t1 >>> 4);
            int o1 = ((t1 & 0x0F) << 4) | (t2 >>> 2);
            int o2 = ((t2 & 3) << 6) | t3;

            out[op++] = (byte) o0;
            if (op < nBytesOut) {
                out[op++] = (byte) o1;
            }
            if (op < nBytesOut) {
                out[op++] = (byte) o2;
            }
        }

        return out;
    }
}
