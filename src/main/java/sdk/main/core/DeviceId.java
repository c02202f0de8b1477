package sdk.main.core;

import java.util.UUID;

/**
 * The device's id: generated once and kept in storage, so every later start gives it again.
 */
class DeviceId {
    static final String PREFERENCE_KEY = "ir.[Intrack].android.api.DeviceId.id";
    private final String id;
    /**
     * Always OPEN_UDID, so temporaryIdModeEnabled always returns false.
     */
    private final DeviceIdType type = DeviceIdType.OPEN_UDID;

    DeviceId(SharedPref sharedPref, ModuleLog L) {
        String stored = sharedPref.getPreference(PREFERENCE_KEY);
        // Only a missing value generates an id; a stored value is used as it is.
        if (stored == null) {
            // A random UUID in its 36-character text form.
            stored = UUID.randomUUID().toString();
            sharedPref.setPreference(PREFERENCE_KEY, stored);
            L.d("[DeviceId] generated a new device id");
        }
        id = stored;
    }

    String getId() {
        return id;
    }

    boolean temporaryIdModeEnabled() {
        return type == DeviceIdType.TEMPORARY_ID;
    }
}
