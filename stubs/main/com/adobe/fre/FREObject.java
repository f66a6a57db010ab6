/*
 * Wraps a Java value or property map, and no method checks the calling thread, unlike AIR, which
 * throws FREWrongThreadException off the runtime thread.
 */
package com.adobe.fre;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the AIR runtime's FREObject (com.adobe.fre): wraps an ActionScript String, int or
 * Number, or a plain Object with properties. toString gives the value as the AIR host
 * example prints it.
 */
public class FREObject {

    private final Object mValue;
    private final Map<String, FREObject> mProperties;

    FREObject(Object value, Map<String, FREObject> properties) {
        mValue = value;
        mProperties = properties;
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value, null);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value, null);
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value, null);
    }

    /**
     * Only the plain "Object" class, with no constructor arguments, is known here.
     */
    public static FREObject newObject(String className, FREObject[] constructorArgs)
            throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException,
            FRENoSuchNameException, FREWrongThreadException {
        // Any class other than Object throws FRENoSuchNameException in this stub, unlike AIR,
        // which constructs other ActionScript classes by name.
        if (!"Object".equals(className)) {
            throw new FRENoSuchNameException("No such class " + className);
        }
        if (constructorArgs != null && constructorArgs.length > 0) {
            throw new FREASErrorException("Object takes no constructor arguments");
        }
        return new FREObject(null, new LinkedHashMap<String, FREObject>());
    }

    /**
     * An ActionScript Number converts only when it holds a whole value.
     */
    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (mValue instanceof Integer) {
            return (Integer) mValue;
        }
        if (mValue instanceof Double && (Double) mValue == Math.rint((Double) mValue)) {
            return ((Double) mValue).intValue();
        }
        throw new FRETypeMismatchException("Not an int: " + this);
    }

    public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (mValue instanceof Number) {
            return ((Number) mValue).doubleValue();
        }
        throw new FRETypeMismatchException("Not a Number: " + this);
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (mValue instanceof String) {
            return (String) mValue;
        }
        throw new FRETypeMismatchException("Not a String: " + this);
    }

    public void setProperty(String propertyName, FREObject propertyValue) throws FRETypeMismatchException,
            FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREReadOnlyException,
            FREWrongThreadException {
        if (mProperties == null) {
            throw new FREReadOnlyException("A primitive value has no properties");
        }
        mProperties.put(propertyName, propertyValue);
    }

    @Override
    public String toString() {
        if (mProperties != null) {
            return mProperties.toString();
        }
        return mValue instanceof String ? "\"" + mValue + "\"" : String.valueOf(mValue);
    }
}
