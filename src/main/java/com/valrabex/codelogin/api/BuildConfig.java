package com.valrabex.codelogin.api;

/**
 * Automatically generated file. DO NOT MODIFY
 * 
 * This class is the configurable debug/release configuration. 
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
