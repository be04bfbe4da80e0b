package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/** Carries out the server's commands through the parts setup joined: the store, the data store and the messenger. */
class RemoteCommandHandler implements CommandHandler {
    static final String tag = RemoteCommandHandler.class.getSimpleName();
    private static final String TRACKING_EVENT = "trackingEvent";

    private final ConfigStore store;
    private final ExperimentManager manager;
    private final RemoteMessenger messenger;
    private final ConfigContext context;

    RemoteCommandHandler(ConfigStore store, ExperimentManager manager, RemoteMessenger messenger, ConfigContext context) {
        this.store = store;
        this.manager = manager;
        this.messenger = messenger;
        this.context = context;
    }

    private static ConfigUpdate emptyUpdate() {
        return new ConfigUpdate(new HashMap<Long, VariantData>(), new ArrayList<VariantData>(), -1L);
    }

    /** Evaluates the active config again with the current state (attributes, remote config), keeping its forced ids. */
    @Override
    public void start() {
        ConfigResult active = store.getActiveResult();
        store.applyUpdate(emptyUpdate(), active != null ? active.getIds() : new HashSet<Long>(), false,
                manager.evaluationContext(), new NoOpTask());
    }

    /** The message is a config: it goes to the store, which evaluates it. */
    @Override
    public void handleExperiments(JSONObject message) {
        try {
            ExperimentConfig config = ExperimentConfig.fromJson(message, context);
            store.submitUpdate(config, messenger.environment != null ? messenger.environment : "", null, emptyUpdate(),
                    new HashSet<Long>(), false, manager.evaluationContext(), null);
        } catch (ConfigException e) {
            Logger.warningAltTagRemoteThrowable(tag, "Config refused: " + message, e);
        } catch (JSONException e) {
            Logger.warningAltTagRemoteThrowable(tag, "Config unreadable: " + message, e);
        }
    }

    /** Answers with the records of the active config. */
    @Override
    public void handleRecords(JSONObject message) {
        ConfigResult active = store.getActiveResult();
        BaseConfig rollout = active != null ? active.getRollout() : null;
        messenger.sendRecords(rollout instanceof ExperimentConfig ? ((ExperimentConfig) rollout).getCandidates()
                : Collections.<DataProvider>emptyList(), manager.evaluationContext());
    }

    /** Logs the event the message carries, with its fields, for the next upload. */
    @Override
    public void handleTrackingEvent(JSONObject message) {
        manager.trackEvent(TRACKING_EVENT, Feature.CORE, JsonUtils.toStringMap(message));
    }

    /** Answers with the registered variables. */
    @Override
    public void handleVariable(JSONObject message) {
        messenger.sendVariables();
    }

    /** Takes the message as the remote config that evaluations use from now on; start() follows. */
    @Override
    public void handleRemoteConfig(JSONObject message) {
        manager.setRemoteConfig(RemoteConfig.fromJson(message));
    }

    /** Answers with the keys of the stored attributes. */
    @Override
    public void handleVariableKeys(JSONObject message) {
        messenger.sendVariableKeys();
    }
}
