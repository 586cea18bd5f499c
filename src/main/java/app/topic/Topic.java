package app.topic;

import com.garmetec.garmetec.MyApplication;

/**
 * Pushy push notification topic enum
 */
public enum Topic {
    UPDATEDQUAKES("updatedquakes"),
    // deprecated topic, only unsubscribed from
    QUAKES_DEPREC("earthquakes"),
    QUAKES_MEDIUM("earthquakes_medium"),
    QUAKES_LARGE("earthquakes_M5"),

    MICROQUAKES("microquakes"),
    SMQUAKES("smallquakes"),

    UNCONFIRMEDQUAKES("unconfirmedquakes"),
    VOLCANOES("volcanoes"),
    TSUNAMIS("tsunamis"),
    GENERAL("general");


    /**
     * Set once when the class loads, so every topic of one build shares the same prefix.
     */
    public static final String topicPrefix;

    static {
        topicPrefix = MyApplication.isAllQuakes() ? "aq_" : "";
    }

    public final String topicName;

    Topic(final String topicName) {
        this.topicName = topicName;
    }


    /**
     * Find Topic enum constant by name or subscription topic string.
     *
     * @param name just name or full subscription topic
     * @return matching Topic enum constant, or null if input null or no match found
     */
    public static Topic fromName(String name) {
        if (name == null) {
            return null;
        }

        // Both a bare name and a full subscription topic resolve: in a build with the "aq_"
        // prefix, "/topics/aq_volcanoes" and "volcanoes" both give VOLCANOES.
        if (name.startsWith("/topics/")) {
            name = name.substring("/topics/".length());
        }
        if (topicPrefix != null && !topicPrefix.isEmpty() && name.startsWith(topicPrefix)) {
            name = name.substring(topicPrefix.length());
        }
        // Linear scan over all constants. The deprecated "earthquakes" name still resolves to
        // QUAKES_DEPREC.
        for (Topic t : values()) {
            if (t.topicName.equals(name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * For subscribe/unsubscribe calls: builds Pushy topic name
     *
     * @return subs topic
     */
    public String getSubscriptionTopic() {
        // For example "aq_volcanoes" in a build with the prefix, otherwise "volcanoes".
        return topicPrefix + topicName;
    }


}
