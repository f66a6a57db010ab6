/*
 * Tests the analytics extension by taking its function map from a freshly initialized context and
 * invoking functions by name, as the host runtime would. Appsee.getCalls() lists each SDK call as
 * a string, so every assertion compares the exact calls made by one function. The tests cover
 * argument passing, conversion of numbers and property arrays, and the rule that bad arguments
 * lead to no SDK call.
 */
package com.galnelin;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.appsee.Appsee;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import testsupport.TestSupport;

import static org.junit.Assert.assertEquals;

/**
 * The analytics extension's functions, called through its own function map, reach the analytics
 * SDK stand-in with their arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class GalneLinAndroidTest {

    private FREContext mContext;
    private Map<String, FREFunction> mFunctions;

    @Before
    public void setUp() {
        // Created only for its constructor's effect; the instance is not kept.
        new TestSupport();
        GalneLinAndroid extension = new GalneLinAndroid();
        extension.initialize();
        // A null context type is passed. The function map is read once and reused by every call.
        mContext = extension.createContext(null);
        mFunctions = mContext.getFunctions();
    }

    /**
     * Calls a function and returns the SDK calls it made.
     */
    private List<String> call(String name, FREObject... args) {
        // Counting the recorded calls first lets the sublist below hold only the calls this one
        // function added, whatever earlier steps recorded.
        int before = Appsee.getCalls().size();
        mFunctions.get(name).call(mContext, args);
        List<String> calls = Appsee.getCalls();
        return calls.subList(before, calls.size());
    }

    /**
     * Builds an FREArray from alternating values. Anything that is not a String is cast to
     * Integer, so only strings and integers may be passed.
     */
    private static FREArray array(Object... values) throws Exception {
        FREArray array = FREArray.newArray(values.length);
        for (int i = 0; i < values.length; i++) {
            array.setObjectAt(i, values[i] instanceof String ? FREObject.newObject((String) values[i])
                    : FREObject.newObject((Integer) values[i]));
        }
        return array;
    }

    @Test
    public void eachFunctionReachesTheSdkWithItsArguments() throws Exception {
        // start makes three SDK calls in this fixed order, and the key reaches only the last one.
        assertEquals(Arrays.asList("Appsee.appendSDKType(air)", "Appsee.setSkipStartValidation(true)", "Appsee.start(key)"),
                call("start", FREObject.newObject("key")));
        assertEquals(Arrays.asList("Appsee.stop()"), call("stop"));
        assertEquals(Arrays.asList("Appsee.stopAndUpload()"), call("stopAndUpload"));
        // The function is registered as pause_, not pause.
        assertEquals(Arrays.asList("Appsee.pause()"), call("pause_"));
        assertEquals(Arrays.asList("Appsee.resume()"), call("resume"));
        assertEquals(Arrays.asList("Appsee.addEvent(level)"), call("addEvent", FREObject.newObject("level")));
        // The flat array of alternating keys and values becomes a map holding item to cap and
        // price to 3.
        assertEquals(Arrays.asList("Appsee.addEvent(buy, {item=cap, price=3})"),
                call("addEventWithProperties", FREObject.newObject("buy"), array("item", "cap", "price", "3")));
        assertEquals(Arrays.asList("Appsee.startScreen(Main)"), call("startScreen", FREObject.newObject("Main")));
        assertEquals(Arrays.asList("Appsee.setUserId(u1)"), call("setUserId", FREObject.newObject("u1")));
        // The whole numbers 5 and 1 reach the SDK as the floats 5.0f and 1.0f, while the two
        // doubles pass as they are.
        assertEquals(Arrays.asList("Appsee.setLocation(32.1, 34.8, 5.0f, 1.0f)"), call("setLocation",
                FREObject.newObject(32.1), FREObject.newObject(34.8), FREObject.newObject(5), FREObject.newObject(1)));
        assertEquals(Arrays.asList("Appsee.setLocationDescription(home)"),
                call("setLocationDescription", FREObject.newObject("home")));
    }

    @Test
    public void badArgumentsAreCaughtAndReachNothing() throws Exception {
        // addEvent with no argument makes no SDK call and lets nothing escape call, so the failure
        // is handled inside the function.
        assertEquals(0, call("addEvent").size());
        // A string where a number is expected likewise yields no call.
        assertEquals(0, call("setLocation", FREObject.newObject("north")).size());
        // a non-string property value drops the whole event
        assertEquals(0, call("addEventWithProperties", FREObject.newObject("buy"), array("price", 3)).size());
    }

    @Test
    public void propertiesAreReadAsWholePairs() throws Exception {
        // The trailing key price has no value, so it is dropped and only the complete pair item to
        // cap is sent.
        assertEquals(Arrays.asList("Appsee.addEvent(buy, {item=cap})"),
                call("addEventWithProperties", FREObject.newObject("buy"), array("item", "cap", "price")));
    }
}
