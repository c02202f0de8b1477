package sdk.main.core;

import java.util.HashMap;

/**
 * Login, logout and profile updates. The logged-in user id is stored, so it outlives a restart
 * until logout; in-app messages follow the identity.
 */
class ModuleSessions extends ModuleBase {
    ModuleSessions(CoreInternal coreInternal) {
        super(coreInternal);
    }

    void recordLogin(UserDetails userDetails) {
        // The id is stored before the event is recorded, so reading the preference during
        // recording already returns the new user.
        _int.config_.sharedPref.setPreference(CoreInternal.USER_ID_PREFERENCE, userDetails.userId);
        _int.events().recordEventInternal("LOGIN", new HashMap<String, Object>(), userDetails, true);
        _int.moduleIAM.updateUserId(userDetails.userId);
    }

    /**
     * The event is recorded before the id is cleared, so the request still names the user.
     */
    void recordLogout() {
        _int.events().recordEventInternal("LOGOUT", new HashMap<String, Object>(), null, true);
        _int.config_.sharedPref.setPreference(CoreInternal.USER_ID_PREFERENCE, null);
        // In-app messages move to the identity given by a null id.
        _int.moduleIAM.updateUserId(null);
    }

    void updateProfile(UserDetails userDetails) {
        // Only records the event; the stored user id is left as it is.
        _int.events().recordEventInternal("PROFILE_UPDATE", new HashMap<String, Object>(), userDetails, true);
    }
}
