/*
 * Parses a device's feature description JSON into typed feature objects and flags, then reads live
 * values from a device record into an inner snapshot. The constructor walks each feature key and
 * dispatches on its type. It then derives the power metric, the fan speed bounds and the scene
 * map. Only after that does it build the DeviceSnapshot, because the snapshot reads these outer
 * fields to know which state keys to fetch. getSnapshot later refreshes that same snapshot object
 * from newer records, and JSON errors along the way are logged rather than thrown.
 */
package app.ac.dashboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.model.FeatureConfig;
import app.model.FanSpeedCapability;
import app.model.FanSpeedFeatureConfig;
import app.model.InputProperty;
import app.model.LabeledItem;
import app.model.LevelProperty;
import app.model.MetricAttribute;
import app.model.ModeSetting;
import app.model.PowerAttribute;
import app.model.ControllerComponent;
import app.model.TimerFeatureConfig;
import app.model.ToggleFeatureConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class DeviceState {
    /**
     * Built at the end of the constructor and reused by getSnapshot, which updates it in place
     * instead of replacing it.
     */
    private DeviceSnapshot snapshot;
    private PowerAttribute powerProperty;
    /**
     * Each toggle feature overwrites this field, so it holds the last one parsed in key order,
     * while toggles keeps them all.
     */
    private ToggleFeatureConfig toggleProperty;
    private ModeSetting modeProperty;
    /**
     * Each timer feature overwrites this field, so the snapshot's timer value comes only from the
     * last timer parsed; timers keeps them all.
     */
    private TimerFeatureConfig timerProperty;
    /**
     * The last metric whose name is "power", ignoring case; set only together with hasPower.
     */
    private MetricAttribute powerMetric;
    /**
     * Overwritten by each metric feature, so it holds the last one parsed; metrics keeps them all.
     */
    private MetricAttribute metricProperty;
    // props
    private FanSpeedCapability fanSpeedProperty;
    private InputProperty inputProperty;
    private ControllerComponent scenesProperty;
    private  FanSpeedFeatureConfig temperatureProperty;
    private LevelProperty levelProperty;
    private LabeledItem rangeProperty;
    /**
     * Starts as an empty object and is replaced by the scenes feature's labels, where each scene's
     * display label is looked up.
     */
    private JSONObject config;

    // helper flags
    private boolean hasFanSpeed;
    private boolean hasMode;
    private boolean hasTimer;
    private boolean hasScenes;
    /**
     * Set when a metric named power exists, not when a feature of type power is parsed.
     */
    private boolean hasPower;
    /**
     * Read from the fan speed feature's range, staying 0 when that feature or the key is missing.
     */
    private int minFanSpeed;
    private int maxFanSpeed;
    /**
     * Stays empty when no power metric has a label, and getPowerLabel then prints only the
     * separator and value.
     */
    private String powerLabel="";
    private final List<ToggleFeatureConfig> toggles = new ArrayList<>();
    private final List<TimerFeatureConfig> timers = new ArrayList<>();
    private final List<MetricAttribute> metrics = new ArrayList<>();
    /**
     * Keyed by the first key of each scene option, kept in the order the options appear.
     */
    private final LinkedHashMap<String, FunctionInfo> sensors = new LinkedHashMap<>();

    /**
     * A null features object leaves every feature null and every flag false, yet a snapshot is
     * still built from deviceState.
     */
    public DeviceState(JSONObject features, com.galvoza.db.dbModels.DeviceState deviceState) {
        // Gives getConfig a non-null object even when there is no scenes feature.
        config=new JSONObject();
        if(features!=null){

            Iterator<String> keys= features.keys();

            while(keys.hasNext()){
                String key=keys.next();
                try {
                    // FeatureConfig is built only to read the type, and the matching typed class
                    // is then built from the same JSON. The comparisons ignore case, and types
                    // outside the listed ones are ignored.
                    FeatureConfig feature=new FeatureConfig(key, features.getJSONObject(key));
                    if(feature.getType().equalsIgnoreCase("mode")){
                        hasMode =true;
                        modeProperty=new ModeSetting(key,features.getJSONObject(key));

                    }
                    else if(feature.getType().equalsIgnoreCase("timer")){
                        hasTimer =true;
                        timerProperty = new TimerFeatureConfig(key, features.getJSONObject(key));
                        timers.add(timerProperty);
                    }
                    else if(feature.getType().equalsIgnoreCase("power")){
                        // don't add it to the properties list
                        powerProperty=new PowerAttribute(key,features.getJSONObject(key));
                    }
                    else if(feature.getType().equalsIgnoreCase("fanSpeed")){
                        hasFanSpeed = true;
                        this.fanSpeedProperty = new FanSpeedCapability(key, features.getJSONObject(key));
                    }
                    else if(feature.getType().equalsIgnoreCase("temperature")){
                        this.temperatureProperty = new FanSpeedFeatureConfig(key, features.getJSONObject(key));
                    }
                    else if(feature.getType().equalsIgnoreCase("toggle")){
                        toggleProperty = new ToggleFeatureConfig(key, features.getJSONObject(key));
                        toggles.add(toggleProperty);
                    }
                    else if(feature.getType().equalsIgnoreCase("metric")){
                        metricProperty = new MetricAttribute(key, features.getJSONObject(key));
                        metrics.add(metricProperty);
                    }
                    else if(feature.getType().equalsIgnoreCase("input")){
                        inputProperty = new InputProperty(key, features.getJSONObject(key));
                    }
                    else if(feature.getType().equalsIgnoreCase("scenes")){
                        scenesProperty = new ControllerComponent(key, features.getJSONObject(key));
                        hasScenes =true;
                    }
                    else if(feature.getType().equalsIgnoreCase("1000")){
                        levelProperty = new LevelProperty(key, features.getJSONObject(key));
                    }else if(feature.getType().equalsIgnoreCase("1001")){
                        rangeProperty = new LabeledItem(key, features.getJSONObject(key));
                    }
                } catch (JSONException ex) {
                    // A malformed entry is logged and the loop moves on, so it drops only that one
                    // feature.
                    Logger.logException(ex);
                }
            }

            if(!metrics.isEmpty()){
                for(MetricAttribute metric : metrics){
                    // There is no break, so if several metrics are named power the last one wins.
                    if(metric.getName().equalsIgnoreCase("power")){
                        hasPower=true;
                        powerMetric = metric;
                        // A missing label is logged and powerLabel stays empty even though
                        // hasPower is already true.
                        try{powerLabel=powerMetric.getLabel();}catch(JSONException e){Logger.logException(e);}
                    }
                }
            }
            try {
                if (fanSpeedProperty!=null){
                    // optInt falls back to 0, so a range {"min":1} gives min 1 and max 0.
                    minFanSpeed=fanSpeedProperty.getRange().optInt("min",0);
                    maxFanSpeed=fanSpeedProperty.getRange().optInt("max",0);
                }
            }catch(JSONException e){
                Logger.logException(e);
            }
        }
        try {
            if (scenesProperty != null) {
                JSONArray scenes = scenesProperty.getOptions();
                // The labels object must hold a string for every option key, or getString throws
                // and the remaining options are skipped.
                config = scenesProperty.getLabels();

                for (int i = 0; i < scenes.length(); i++) {
                    JSONObject temp = scenes.getJSONObject(i);

                    // we're only interested in the first key
                    Iterator<String> keys = temp.keys();
                    // Each option is read by its first key. For example, {"3":{...}} yields the
                    // sensors entry "3" with the label config["3"] and the nested object as data.
                    String k = keys.next();
                    sensors.put(k, new FunctionInfo(k,config.getString(k), temp.getJSONObject(k)));
                }
            }
        }catch(JSONException e){
            Logger.logException(e);
        }

       // Must run last, because the snapshot reads powerProperty, fanSpeedProperty and the other
       // fields set above.
       snapshot=new DeviceSnapshot(deviceState);
    }

    public ControllerComponent getScenes() {
        return scenesProperty;
    }

    public FanSpeedFeatureConfig getTemperature() {
        return temperatureProperty;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers change this state.
     */
    public List<TimerFeatureConfig> getTimers() {
        return timers;
    }

    public List<ToggleFeatureConfig> getToggles() {
        return toggles;
    }

    public boolean hasFanSpeed() {
        return hasFanSpeed;
    }
    public boolean hasMode() {
        return hasMode;
    }

    public boolean hasPowerMetric() {
        return hasPower;
    }

    public boolean hasScenes() {
        return hasScenes;
    }

    public boolean hasTimer() {
        return hasTimer;
    }


    public LinkedHashMap<String, FunctionInfo> getSensors() {
        return sensors;
    }

    public int getMaxFanSpeed() {
        return maxFanSpeed;
    }

    public int getMinFanSpeed() {
        return minFanSpeed;
    }

    public JSONObject getConfig() {
        return config;
    }

    /**
     * Creates the snapshot if absent and otherwise updates the existing one in place, so callers
     * holding the earlier reference see the new values too.
     */
    public DeviceSnapshot getSnapshot(com.galvoza.db.dbModels.DeviceState state) {
        if(snapshot==null){
            snapshot=new DeviceSnapshot(state);
        }else {
            snapshot.update(state);
        }
        return snapshot;
    }

    public LevelProperty getLevelProperty() {
        return levelProperty;
    }

    public InputProperty getInputProperty() {
        return inputProperty;
    }

    public FanSpeedCapability getFanSpeedProperty() {
        return fanSpeedProperty;
    }

    public LabeledItem getRangeProperty() {
        return rangeProperty;
    }

    public List<MetricAttribute> getMetrics() {
        return metrics;
    }

    public ModeSetting getModeProperty() {
        return modeProperty;
    }

    // Current values read from the device record
    public class DeviceSnapshot{
        private int minTemperature;
        private int power;
        private int fanSpeed;
        private JSONArray scenes;
        private JSONObject snapshotConfig;
        private int timerValue;
        private String sceneId;
        private JSONObject state;

        private int mode;
        private int toggleValue;
        private String filter;

        public int getPowerLevel() {
            return powerLevel;
        }

        public int getSecondaryLevel() { return secondaryLevel; }

        private int powerLevel;
        private int secondaryLevel;

        private int roomTemperature;

        public int getPowerMetricValue() {
            return powerMetricValue;
        }

        private int powerMetricValue;

        private boolean vSwing;
        private boolean coanda;

        /**
         * Power, fan speed, mode and input are read with getInt, which throws on a missing key;
         * the catch then stops the remaining reads, and those fields keep their defaults. The
         * optInt reads fall back to a default instead of throwing.
         */
        public DeviceSnapshot(com.galvoza.db.dbModels.DeviceState deviceState){
            try {
                state = deviceState.getState();
                snapshotConfig = deviceState.getDataJson();
                // Skipped when no power feature was parsed, so power keeps its default value.
                if(powerProperty!=null)
                    this.power=state.getInt(powerProperty.getName());
                // This local config shadows the outer field. Scenes come from the "alerts" array
                // under "state" in the record's JSON form and stay null when that array is absent.
                JSONObject config= deviceState.toJson().getJSONObject("state");
                scenes = config.optJSONArray("alerts");
                if(temperatureProperty!=null){
                    int defMin=0;
                    try{defMin=temperatureProperty.getRange().getInt("min");}catch(JSONException e){Logger.logException(e);}
                    // Example: a range min of 16 with no temperature key in state gives 16; if the
                    // range has no min, 0 is used.
                    minTemperature=state.optInt(temperatureProperty.getName(), defMin);
                }
                if(fanSpeedProperty!=null) {
                    hasFanSpeed = true;
                    this.fanSpeed = state.getInt(fanSpeedProperty.getName());
                }else{
                    hasFanSpeed = false;
                }

                if(timerProperty!=null) {
                    hasTimer = true;
                    this.timerValue = state.optInt(timerProperty.getName(),0);
                }else{
                    hasTimer = false;
                }

                if(modeProperty!=null)
                    this.mode = state.getInt(modeProperty.getName());

                if(scenesProperty!=null)
                    this.sceneId = state.getJSONObject("scene").getString("value");

                if(inputProperty!=null)
                    this.toggleValue = state.getInt(inputProperty.getName());

                if(rangeProperty!=null)
                    this.secondaryLevel = state.optInt(rangeProperty.getName(),0);
                if(levelProperty!=null)
                    this.powerLevel = state.optInt(levelProperty.getName(),0);

                filter=snapshotConfig.optString("flt", "");
                // Only the value 1 counts as on; any other number, or no key at all, gives false.
                coanda=state.optInt("coanda", 0) == 1;
                if(!getMetrics().isEmpty()){
                    for(MetricAttribute metric : getMetrics()){
                        try{
                            // Matched by label, ignoring case, and read from the data JSON rather
                            // than state; a missing value is logged and roomTemperature keeps its
                            // prior value.
                            if(metric.getLabel().equalsIgnoreCase("room temperature")){
                                roomTemperature=snapshotConfig.getInt(metric.getName());
                            }
                        }catch(JSONException e){Logger.logException(e);}
                    }
                }

                vSwing=false;
                // vSwing can only be true when at least one toggle feature exists.
                if(!toggles.isEmpty() && state.optInt("vswing", 0) == 1){
                    vSwing=true;
                }
                // Read from the data JSON under the power metric's name, defaulting to 0.
                if(hasPower){powerMetricValue=snapshotConfig.optInt(powerMetric.getName(), 0);}

            } catch (JSONException | NullPointerException e) {
                Logger.logException(e);
                // Replacing state with an empty object makes getOptionValue return 0 for every key
                // after a failed read.
                state=new JSONObject();
            }
        }

        public int getFanSpeed() {
            return fanSpeed;
        }

        public String getFilter() {
            return filter;
        }
        public boolean isCoanda() {
            return coanda;
        }

        public boolean isVSwing() {
            return vSwing;
        }

        public String getPowerLabel() {
            // Example: label "Power" and value 120 give "Power : 120 W"; with no power metric, the
            // empty label and 0 give " : 0 W".
            return powerLabel + " : " + powerMetricValue + " W";
        }

        public int getRoomTemperature() {
            return roomTemperature;
        }
        public String getSceneId(){
            // A missing scene id is reported as "0" and stored, so later calls return the same
            // value.
            if(sceneId==null){sceneId="0";}
            return sceneId;
        }
        public int getMode() {
            return mode;
        }

        public int getOptionValue(String key) {
            // Reads any key from the latest state, returning 0 when it is absent or not
            // convertible to an int.
            return state.optInt(key, 0);
        }
        public boolean isOn() {
            // Only a power value of exactly 1 counts as on, and power is only read when a power
            // feature exists.
            return power == 1;
        }

        public int getMinTemperature() {
            return minTemperature;
        }

        /**
         * Repeats the constructor's reads against a new record on the same object, except that
         * scenes is not reread and keeps its earlier value.
         */
        public void update(com.galvoza.db.dbModels.DeviceState deviceState) {
            try {
                state = deviceState.getState();
                snapshotConfig = deviceState.getDataJson();
                if(powerProperty!=null)
                    this.power=state.getInt(powerProperty.getName());
                if(temperatureProperty!=null){
                    int defMin=0;
                    try{defMin=temperatureProperty.getRange().getInt("min");}catch(JSONException e){Logger.logException(e);}
                    minTemperature=state.optInt(temperatureProperty.getName(), defMin);
                }
                if(fanSpeedProperty!=null) {
                    hasFanSpeed = true;
                    this.fanSpeed = state.getInt(fanSpeedProperty.getName());
                }else{
                    hasFanSpeed = false;
                }

                if(timerProperty!=null) {
                    hasTimer = true;
                    this.timerValue = state.optInt(timerProperty.getName(),0);
                }else{
                    hasTimer = false;
                }

                if(modeProperty!=null)
                    this.mode = state.getInt(modeProperty.getName());

                if(scenesProperty!=null)
                    this.sceneId = state.getJSONObject("scene").getString("value");

                if(inputProperty!=null)
                    this.toggleValue = state.getInt(inputProperty.getName());

                if(rangeProperty!=null)
                    this.secondaryLevel = state.optInt(rangeProperty.getName(),0);
                if(levelProperty!=null)
                    this.powerLevel = state.optInt(levelProperty.getName(),0);

                filter=snapshotConfig.optString("flt", "");
                coanda=state.optInt("coanda", 0) == 1;
                if(!getMetrics().isEmpty()){
                    for(MetricAttribute metric : getMetrics()){
                        try{
                            if(metric.getLabel().equalsIgnoreCase("room temperature")){
                                roomTemperature=snapshotConfig.getInt(metric.getName());
                            }
                        }catch(JSONException e){Logger.logException(e);}
                    }
                }

                vSwing=false;
                if(!toggles.isEmpty() && state.optInt("vswing", 0) == 1){
                    vSwing=true;
                }
                if(hasPower){powerMetricValue=snapshotConfig.optInt(powerMetric.getName(), 0);}

            } catch (JSONException | NullPointerException e) {
                Logger.logException(e);
                state=new JSONObject();
            }
        }
    }
}
