/*
 * Holds the array as a fixed-size Java list with null elements, and checks no thread, unlike AIR,
 * which throws FREWrongThreadException off the runtime thread.
 */
package com.adobe.fre;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the AIR runtime's FREArray (com.adobe.fre): an ActionScript Array as a list of
 * FREObjects.
 */
public class FREArray extends FREObject {

    private final List<FREObject> mElements;

    private FREArray(List<FREObject> elements) {
        super(null, null);
        mElements = elements;
    }

    public static FREArray newArray(int numElements) throws FREASErrorException, FREWrongThreadException {
        if (numElements < 0) {
            throw new FREASErrorException("Negative array length " + numElements);
        }
        return new FREArray(new ArrayList<>(Collections.<FREObject>nCopies(numElements, null)));
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return mElements.size();
    }

    public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException {
        if (index < 0 || index >= mElements.size()) {
            throw new FREInvalidObjectException("No element at " + index);
        }
        return mElements.get((int) index);
    }

    public void setObjectAt(long index, FREObject value)
            throws FREInvalidObjectException, FRETypeMismatchException, FREWrongThreadException {
        if (index < 0 || index >= mElements.size()) {
            throw new FREInvalidObjectException("No element at " + index);
        }
        mElements.set((int) index, value);
    }

    @Override
    public String toString() {
        return mElements.toString();
    }
}
