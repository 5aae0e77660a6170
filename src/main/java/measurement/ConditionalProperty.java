package measurement;

import java.util.Map;

/** A user property for an app, as name and value; a null value means remove. */
public final class ConditionalProperty {

    public final String appId;
    public final Map.Entry<String, Object> attribute;

    public ConditionalProperty(String appId, Map.Entry<String, Object> attribute) {
        this.appId = appId;
        this.attribute = attribute;
    }
}
