/*
 * Persists serializable objects in CodeloginDatabase under string keys in encrypted form. put
 * serializes an object, picks the protected or private ISecurityProvider by matching the key
 * against static key sets, encrypts it, and inserts or updates the row. get finds the provider the
 * same way, reads one row or every row under a prefix key, then decrypts and deserializes.
 * getInstance keeps a single shared instance, and the matching provider must be set before a key
 * of that class is used.
 */
package com.valrabex.codelogin.api;

import android.content.ContentValues;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class SecureStorage {
	private CodeloginDatabase storage;
	private ISecurityProvider protectedProvider;
	private ISecurityProvider privateProvider;
	private static SecureStorage instance;
	/**
	 * Filled by the constructor from ApiConstants: protectedKeys and privateKeys pick the
	 * provider, and prefixKeys mark keys that name a family of rows stored under longer keys.
	 */
	private static HashSet privateKeys = new HashSet();
	private static HashSet protectedKeys = new HashSet();
	private static HashSet prefixKeys = new HashSet();
	
	protected static SecureStorage getInstance(Context ctx) {
		// The Context is used only on first creation; later calls return the same instance until
		// destroy clears it.
		if (instance == null) instance = new SecureStorage(ctx);
		return instance;		
	}
	
	/**
	 * Throws until getInstance has run at least once, and again after destroy.
	 */
	protected static SecureStorage getExistingInstance() throws Exception {
		if (instance == null) throw new Exception("Cannot create database without the context of the Android app!");
		else return instance;
	}
	
	private SecureStorage(Context ctx) {
		this.storage = CodeloginDatabase.getInstance(ctx);
		String[] keys = ApiConstants.allKeys;
		String[] identityKeys = ApiConstants.identityKeyPrefixes;
		String[] prefixes = ApiConstants.identityKeyPrefixList;
		for (int i = 0; i < keys.length; i++) protectedKeys.add(keys[i]);
		for (int i = 0; i < identityKeys.length; i++) privateKeys.add(identityKeys[i]);
		for (int i = 0; i < prefixes.length; i++) prefixKeys.add(prefixes[i]);
	}
	
	protected final void setProtectedProvider(ISecurityProvider protectedProvider) {
		this.protectedProvider = protectedProvider;
	}
	
	protected final void setPrivateProvider(ISecurityProvider privateProvider) {
		this.privateProvider = privateProvider;
	}
	
	protected final ISecurityProvider getPrivateProvider() { return this.privateProvider; }
	
	protected final void put(String key, Object obj) 
	    throws IOException, ApiException, InvalidKeyException 
	{
	    // get is called first only to decide between insert and update, so put needs the same
	    // provider that get would use.
	    boolean create = true;
	    Object aux = null;
	    try {
	    	aux = get(key);
	    	if (aux != null) create = false;
	    }
	    catch (InvalidKeyException ex) { create = false; }
	    catch (IOException ex) { create = false; }
		// Serializes the object
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(obj);
		out.flush();
		out.close();
		byte[] plainContent = bos.toByteArray();
		// Encrypts the serialized object
		byte[] cipherContent;
		ISecurityProvider usedProvider = null;
		// Exact membership in protectedKeys is tested before privateKeys; any other key falls back
		// to prefix matching below.
		if (protectedKeys.contains(key)) {
			if (protectedProvider == null)
				throw new ApiException("protected security provider has not been defined yet");
			usedProvider = protectedProvider;
		}
		else if (privateKeys.contains(key)) {
			if (privateProvider == null)
				throw new ApiException("Private security provider has not been defined yet");
			usedProvider = privateProvider;
		} else { // Resolves the provider through the key's prefix in prefixKeys
			String tempKey = "";			
			// Takes the first prefix, in HashSet iteration order, that the key starts with, so a
			// key formed from a prefix plus a suffix uses that prefix's provider.
			for (Iterator it = prefixKeys.iterator(); it.hasNext(); ) {
				tempKey = (String)it.next();
				if (key.startsWith(tempKey)) break;
			}
			if (protectedKeys.contains(tempKey)) {
				if (protectedProvider == null)
					throw new ApiException("protected security provider has not been defined yet");
				usedProvider = protectedProvider;
			} 
			else if (privateKeys.contains(tempKey)) {
				if (privateProvider == null)
					throw new ApiException("Private security provider has not been defined yet");
				usedProvider = privateProvider;
			}
			else throw new InvalidKeyException("Key not valid");
		}		
		// Any provider failure is rethrown as InvalidKeyException carrying only the original
		// message.
		try { cipherContent = usedProvider.encrypt(plainContent); }
	    catch (Exception ex) { throw new InvalidKeyException(ex.getMessage()); }
	    // Stores the encrypted object using the key
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", cipherContent);
	    // Inserts when no row was found; otherwise updates the row whose key column equals key.
	    if (create) this.storage.insertValues(key, cv);
	    if (!create) {
	        ContentValues cv1 = new ContentValues();
	    	cv1.put("key", key);
	        this.storage.updateValues(key, cv, cv1);
	    }
	}

	protected final Object get(String key)
		throws ApiException, InvalidKeyException, IOException
	{
		String localKey = key;
		boolean unique = true;
		// A key that is itself a prefix is read as a family with queryAll. Any other key is looked
		// up exactly, and the last matching prefix in iteration order chooses the provider.
		if (!prefixKeys.contains(key)) {
			unique = false;
			for (Iterator it = prefixKeys.iterator(); it.hasNext(); ) {
				String sample = (String)it.next();
				if (key.startsWith(sample)) localKey = sample;
			}			
		}
		ContentValues values;
		ISecurityProvider usedProvider = null;
		if (protectedKeys.contains(localKey)) {
			if (protectedProvider == null)
				throw new ApiException("protected security provider has not been defined yet");
			usedProvider = protectedProvider;
		}
		else if (privateKeys.contains(localKey)) {
			if (privateProvider == null)
				throw new ApiException("Private security provider has not been defined yet");
			usedProvider = privateProvider;
		} else throw new InvalidKeyException("Key not valid");
		if (unique) {
			ContentValues[] pivotValue = this.storage.queryAll(localKey);
			// With several rows the result is an ArrayList of the decrypted objects, and with one
			// row it is that object alone, so callers must handle both shapes.
			if (pivotValue == null) return null;
			else if (pivotValue.length > 1) {
				ArrayList<Object> array = new ArrayList<Object>();
				for (int i = 0; i < pivotValue.length; i++) {
					Set sp = pivotValue[i].valueSet();
					String field = (String)(((Map.Entry)sp.iterator().next()).getKey());
					byte[] content;
					try { content = usedProvider.decrypt(pivotValue[i].getAsByteArray(field)); }
					catch (Exception ex) { throw new InvalidKeyException(ex.getMessage()); }
					array.add(deserialize(content));
				}
				return array;
			} 
			else values = pivotValue[0];
		}
		else {
			ContentValues cv = new ContentValues();
			cv.put("key", key);
			values = this.storage.findValues(key, cv);
			// A missing row gives null rather than an exception.
			if (values == null) return null;
		}
		byte[] plainContent;
		// The row's own key: a prefix key read alone names a row stored under a longer key.
		try { plainContent = usedProvider.decrypt(values.getAsByteArray((String)(((Map.Entry)values.valueSet().iterator().next()).getKey()))); }
	    catch (Exception ex) { throw new InvalidKeyException(ex.getMessage()); }
	    return deserialize(plainContent);
	}
	
	protected final void clearAll() { 
		this.storage.clearAll();
	}
	
	/**
	 * A class missing during readObject is reported as IOException.
	 */
	private static Object deserialize(byte[] buffer) throws IOException {
		Object obj;
		ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
		ObjectInputStream in = new ObjectInputStream(bis);
		try { obj = in.readObject(); }
		catch (ClassNotFoundException ex) { throw new IOException(ex.getMessage()); }
		in.close();
		return obj;
	}
	
	protected final void destroy() {
		// Clearing the reference lets the next getInstance open a fresh database; the static key
		// sets are kept, and refilling them adds no duplicates.
		instance = null;
		this.storage.close();
	}
}
