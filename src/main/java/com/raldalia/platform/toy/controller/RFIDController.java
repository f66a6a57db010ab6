package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the tags last seen on each reader and reports the differences as tags read and removed.
 */
public abstract class RFIDController extends ToyController {

    private Map<String, Set<Integer>> mReadersToTags = new HashMap<>();
    private Listener mListener;

    protected RFIDController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
    }

    public void setRFIDControllerListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Tags gone from the reader are reported removed, then tags new on it are reported read. The
     * state is kept even when no listener is set.
     */
    protected void onReaderStateUpdated(String reader, List<Integer> tagValues) {
        Set<Integer> previousTags = mReadersToTags.get(reader);
        if (previousTags == null) {
            previousTags = new LinkedHashSet<>();
        }
        Set<Integer> currentTags = new LinkedHashSet<>(tagValues);
        mReadersToTags.put(reader, currentTags);

        if (mListener == null) {
            return;
        }
        for (Integer tag : previousTags) {
            if (!currentTags.contains(tag)) {
                mListener.onTagRemoved(this, String.valueOf(tag), reader);
            }
        }
        for (Integer tag : currentTags) {
            if (!previousTags.contains(tag)) {
                mListener.onTagRead(this, String.valueOf(tag), reader);
            }
        }
    }

    public interface Listener {

        void onTagRead(RFIDController rfidController, String tagID, String readerID);

        void onTagRemoved(RFIDController rfidController, String tagID, String readerID);
    }
}
