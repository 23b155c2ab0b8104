package app.device.provision;

/**
 * Supplies the single tag under which ServerApi queues every request.
 */
public interface RequestTags {
    static String initRequestTag() {
        return "j";
    }

    String requestTag = RequestTags.initRequestTag();
}
