/*
 * Tests how RFIDController compares each reader's new tag list with that reader's previous one. It
 * reports tags that are gone as removed first, then tags that are new as read, each in list order.
 * Tags present in both lists produce nothing, and each reader name keeps its own set.
 */
package com.raldalia.platform.toy.controller;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * RFIDController turns each reader's tag list into the tags read and removed on that reader.
 */
public class RFIDControllerTest {

    private final List<String> mCalls = new ArrayList<>();
    private RFIDController mController;

    @Before
    public void setUp() {
        // An empty anonymous subclass with an empty settings map and null as the second argument
        // is enough to drive onReaderStateUpdated.
        mController = new RFIDController(new HashMap<String, Object>(), null) {
        };
        mController.setRFIDControllerListener(new RFIDController.Listener() {
            @Override
            public void onTagRead(RFIDController controller, String tag, String reader) {
                mCalls.add("read " + tag + " " + reader);
            }

            @Override
            public void onTagRemoved(RFIDController controller, String tag, String reader) {
                mCalls.add("removed " + tag + " " + reader);
            }
        });
    }

    @Test
    public void tagsGoneAreRemovedThenTagsNewAreRead() {
        mController.onReaderStateUpdated("left", Arrays.asList(5, 9));
        // From [5, 9] to [9, 7]: 5 is removed before 7 is read, and 9, present in both, gives no
        // call.
        mController.onReaderStateUpdated("left", Arrays.asList(9, 7));
        // An empty list removes every remaining tag, 9 then 7.
        mController.onReaderStateUpdated("left", Collections.<Integer>emptyList());
        assertEquals(Arrays.asList("read 5 left", "read 9 left", "removed 5 left", "read 7 left",
                "removed 9 left", "removed 7 left"), mCalls);
    }

    @Test
    public void eachReaderKeepsItsOwnTags() {
        mController.onReaderStateUpdated("left", Collections.singletonList(5));
        // Tag 5 on the right reader is separate from tag 5 on the left.
        mController.onReaderStateUpdated("right", Collections.singletonList(5));
        mController.onReaderStateUpdated("left", Collections.<Integer>emptyList());
        // The right reader already holds 5, so repeating it gives no call.
        mController.onReaderStateUpdated("right", Collections.singletonList(5));
        assertEquals(Arrays.asList("read 5 left", "read 5 right", "removed 5 left"), mCalls);
    }
}
