package com.elnotra.cvr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Model class for motion event attributes and a data container for thumbnails.
 */
public class MotionEventItem {

    // Motion types by category name.
    private static HashMap<String, MotionType> typeByName = new HashMap<>();
    // A single thumbnail loader for all motion event items.
    private static TaskExecutor loader;
    // Listener for thumbnail loads that were requested without a card.
    private static ThumbnailListener loadListener;

    static {
        typeByName.put("all", MotionType.ALL);
        // The empty name maps to UNKNOWN, so nameOfType(UNKNOWN) returns "".
        typeByName.put("", MotionType.UNKNOWN);
        typeByName.put("people", MotionType.PEOPLE);
        typeByName.put("vehicles", MotionType.VEHICLES);
        typeByName.put("pets", MotionType.PETS);
        loader = new TaskExecutor();
    }

    public enum MotionType {
        ALL, UNKNOWN, PEOPLE, VEHICLES, PETS
    }

    private ThumbnailLoader loadTask; // Kept to be able to detach the card from our load.
    private String thumbnailUrl;
    private MotionType type;
    private boolean selected;
    private boolean placeholder = false;
    private String label = "";
    // Written by the loader thread and read on the UI thread.
    private volatile Bitmap thumbnail = null;
    private Calendar time;
    private int eventId;
    /**
     * -1 marks progress as never set.
     */
    private float progress = -1;

    /**
     * Constructor for regular motion event.
     * @param timestampString Timestamp string.
     * @param eventId Id of the event.
     * @param thumbnailUrl URL of image thumbnail.
     * @param typeNames Names of detected motion types.
     */
    MotionEventItem(String timestampString, int eventId, String thumbnailUrl, JSONArray typeNames) {
        time = TimestampParser.parse(timestampString);
        this.eventId = eventId;
        this.thumbnailUrl = thumbnailUrl;
        this.type = parseType(typeNames);
    }

    /**
     * Constructor for a labelled placeholder.
     */
    MotionEventItem(String label, long timeMillis) {
        this.placeholder = true;
        this.time = GregorianCalendar.getInstance();
        time.setTimeInMillis(timeMillis);
        this.label = label;
        this.type = MotionType.UNKNOWN;
    }

    /**
     * Get motion type from a category name string.
     */
    public static MotionType typeFromName(String name) {
        // Returns null for names not in the table.
        return typeByName.get(name);
    }

    /**
     * Get a category name string from a motion type.
     */
    public static String nameOfType(MotionType type) {
        // Reverse lookup by scan. Each type has a single name, so map order does not matter.
        for (String key : typeByName.keySet()) {
            if (typeByName.get(key) == type) {
                return key;
            }
        }
        return "";
    }

    /**
     * Categorize motion event based on the names listed in its metadata.
     */
    private MotionType parseType(JSONArray types) {
        MotionType result = MotionType.UNKNOWN;
        // Only the first listed name decides the type. Unknown or unreadable names leave UNKNOWN.
        if (0 < types.length()) {
            try {
                if (typeByName.get(types.getString(0)) != null) {
                    result = typeByName.get(types.getString(0));
                }
            } catch (JSONException e) {
                System.err.println("Error parsing motion event type.");
            }
        }
        return result;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public float getProgress() {
        // Unset progress reads as 0.
        if (progress == -1) { // Progress not set.
            return 0;
        } else if (progress == 1.0f) { // Reset and return complete.
            this.progress = 0.0f;
            return 1.0f;
        }
        return this.progress;
    }

    /**
     * Unlike getProgress, this returns -1 when unset and never resets.
     */
    public float getRawProgress() {
        return progress;
    }

    /**
     * Set a listener that is told of thumbnail loads that were requested without a card.
     */
    public static void setLoadListener(ThumbnailListener listener) {
        loadListener = listener;
    }

    public long getTimeMillis() {
        return time.getTimeInMillis();
    }

    public int getEventId() {
        return eventId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public MotionType getType() {
        return type;
    }

    public boolean hasThumbnail() {
        return thumbnail != null;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Request download of thumbnail image.
     */
    public void loadThumbnail(MotionEventCardView card) {
        // Placeholders never load. A cached thumbnail is handed over at once on the caller's
        // thread.
        if (!this.placeholder) {
            if (thumbnail == null) {
                // Overwrites any earlier task, so cancelLoad can only detach the latest one.
                loadTask = new ThumbnailLoader(thumbnailUrl, card);
                loader.enqueue(loadTask);
            } else {
                card.setThumbnail(thumbnail);
            }
        }
    }

    /**
     * Remove the client that needs this load. Stops the loader thread from referencing a card
     * that is not on screen anymore.
     */
    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.detach();
        }
    }

    /**
     * Load the thumbnail before the card is on screen.
     */
    public void prefetchThumbnail() {
        if (!this.placeholder && thumbnail == null) {
            // The load call is tagged with null, as we don't have a card for the client.
            loadTask = new ThumbnailLoader(thumbnailUrl, null);
            loader.enqueue(loadTask);
        }
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public String getLabel() {
        return label;
    }

    public boolean sameTimeAs(MotionEventItem other) {
        if (other == null) {
            return false;
        }
        // Items are compared by timestamp only, whatever id or type they have.
        return getTimeMillis() == other.getTimeMillis();
    }

    /**
     * Handler for thumbnail download from HTTP.
     */
    private class ThumbnailLoader implements Runnable {

        private String url;
        private MotionEventCardView callback;

        ThumbnailLoader(String url, MotionEventCardView callback) {
            this.callback = callback;
            this.url = url;
        }

        @Override
        public void run() {
            // On failure the thumbnail becomes null and callers still get null. A later
            // loadThumbnail call then requests it again.
            Bitmap result = null;
            try {
                URL newurl = new URL(url);
                // The stream is closed after decoding, so each load gives its connection back
                try (InputStream in = newurl.openStream()) {
                    result = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            thumbnail = result;
            // Read once into a local so a concurrent detach cannot clear it between the check and
            // the call.
            MotionEventCardView card = callback;
            if (card == null) {
                // Detached loads also report here, so setLoadListener must be called before any
                // load runs.
                loadListener.onLoaded();
            } else {
                card.setThumbnail(result);
            }
        }

        public void detach() {
            // The result is still cached in the item after detaching; only the card callback is
            // dropped.
            callback = null;
        }

    }
}
