package sdk.main.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config values are stored as one JSON string in SharedPref. There is no in-memory copy, so every
 * read parses storage again and every write replaces the whole string.
 */
class ModuleDynamicConfig extends ModuleBase {

    ModuleLog L;

    ModuleDynamicConfig(CoreInternal core, Config config) {
        super(core);

        L = core.L;
        L.v("[ModuleDynamicConfig] Initialising");

        dynamicConfigInterface = new DynamicConfig();
    }

    @Override
    public void initFinished(Config config) {
        L.d("[Init] Automatically updating dynamic config values");

        // Starts MqttController with the application context rather than any activity context.
        MqttController.INSTANCE.init(config.context.getApplicationContext());
    }

    @Override
    public void halt() {
        // After halt, dynamicConfigInterface is null, so callers holding the field must check it.
        dynamicConfigInterface = null;
    }

    /**
     * This class is used to store dynamic config values
     */
    static class DynamicConfigValueStore {
        //this map contains the global config values
        public JSONObject values = new JSONObject();

        private DynamicConfigValueStore(JSONObject config_values){
            values = config_values;
        }

        /**
         * Constructs the config object from its persistant data form
         * The JSON can be null, will silently auto handle that
         *
         * @return Constructed DynamicConfigValueStore
         */
        public static DynamicConfigValueStore dataFromString(String configValues){
            // A null or empty stored string gives an empty store. clearValueStore relies on this
            // by writing "".
            if(configValues == null || configValues.isEmpty()) {
                return new DynamicConfigValueStore(new JSONObject());
            }

            JSONObject values;

            try {
                values = new JSONObject(configValues);
            } catch(JSONException e) {
                CoreInternal.sharedInstance().L.e("[DynamicConfigValueStore] Couldn't decode DynamicConfigValueStore successfully: "+e.toString());
                values = new JSONObject();
            }

            return new DynamicConfigValueStore(values);
        }


        /**
         * Merges a JSONObject containing the new config values with the current config object
         * This new config values will override exiting ones
         *
         * @param updateValues object containing new config values for merging
         */
        public void mergeValues(JSONObject updateValues){
            // A null update changes nothing here. Through updateDynamicConfigValues with merge
            // false, a null update still clears every stored value.
            if(updateValues == null) { return; }

            Iterator<String> iter = updateValues.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    Object value = updateValues.get(key);
                    // Keys present in the update replace existing ones; all other keys are kept.
                    values.put(key, value);
                } catch (Exception ex) {
                    CoreInternal.sharedInstance().L.e("[DynamicConfigValueStore] Failed merging new dynamic config values");
                }
            }
        }

        public Object getValue(String key){
            // Returns null for a missing key.
            return values.opt(key);
        }

        public Map<String, Object> getAllValues(){
            // Returns a new map, so changes to it do not reach storage.
            Map<String, Object> ret = new HashMap<>();

            Iterator<String> keys = this.values.keys();

            while(keys.hasNext()){
                String key = keys.next();
                try {
                    ret.put(key, values.get(key));
                } catch (Exception ex) {
                    CoreInternal.sharedInstance().L.e("[DynamicConfigValueStore] Got JSON exception while calling 'getAllValues': "+ex.toString());
                }
            }

            return ret;
        }

        /**
         * Converts the internal class data into its persistant data form
         *
         * @return String storing config data
         */
        public String dataToString(){
            return values.toString();
        }
    }

    void updateDynamicConfigValues(JSONObject updateValues, Boolean merge){
        L.d("[ModuleDynamicConfig] Updating dynamic config values");

        DynamicConfigValueStore dynamicConfig = loadConfig();
        // merge must not be null; it is unboxed here and a null would throw.
        if(!merge){
            //clear all old values
            dynamicConfig.values = new JSONObject();
        }

        //merge new values into config
        dynamicConfig.mergeValues(updateValues);
        CoreInternal.sharedInstance().L.d("[ModuleDynamicConfig] Finished dynamic config processing, starting saving");


        // Writes the whole store back, including values that did not change.
        saveConfig(dynamicConfig);
        CoreInternal.sharedInstance().L.d("[ModuleDynamicConfig] Finished dynamic config saving");


    }

    Object getValue(String key){
        return loadConfig().getValue(key);
    }

    /**
     * Saving config value locally
     * @param dynamicConfigValueStore
     */
    void saveConfig(final DynamicConfigValueStore dynamicConfigValueStore) {
        _int.connectionQueue_.getSharedPref().setDynamicConfigValues(dynamicConfigValueStore.dataToString());
    }

    /**
     * Loading local saved config values
     * @return
     */
    DynamicConfigValueStore loadConfig() {
        return DynamicConfigValueStore.dataFromString(_int.connectionQueue_.getSharedPref().getDynamicConfigValues());
    }

    /**
     * Clears locally saved config values
     */
    void clearValueStore(){
        _int.connectionQueue_.getSharedPref().setDynamicConfigValues("");
    }

    DynamicConfig dynamicConfigInterface = null;

    //public samller interface for all external calls
    public class DynamicConfig{
        /**
         * Returns all config values currently stored in the SDK
         *
         * @return Map<String, Object> Key: value pairs of all config values currently stored in the SDK
         */
        public Map<String, Object> getAllValues(){
            // Locks on the core instance, so this read cannot interleave with other code that
            // synchronizes on it.
            synchronized (_int) {
                L.i("[DynamicConfig] Calling 'getAllValues'");
                return getAllDynamicConfigValuesInternal();
            }
        }
    }

    /**
     * Returns all config values currently stored in the SDK
     *
     * @return Map<String, Object> Key: value pairs of all config values currently stored in the SDK
     */
    Map<String, Object> getAllDynamicConfigValuesInternal(){
        return loadConfig().getAllValues();
    }
}
