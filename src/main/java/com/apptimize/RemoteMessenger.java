/*
 * Keeps one messenger session with a remote server on top of a Transport: it starts or cancels the
 * transport based on the closed, suspended and active flags, sends outgoing JSON, and routes each
 * incoming message by its type field to the session, settings or command handler. Messages sent
 * before the server's connect message arrives are held in a small pending queue and flushed once
 * that message sets the connected flag. The static debug flag changes control flow throughout:
 * dispatch branches fall through instead of returning, and loops stop after their first item.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessenger
{
    static final String logTag;
    private static final String[] strings;

    /**
     * Holds at most 10 messages built by sendOrQueue while not connected; it is drained in order
     * by flushPending.
     */
    private final BoundedQueue<JSONObject>
            pendingQueue = new BoundedQueue<>(10);
    private final ExperimentManager session;
    private final PreferenceStore settings;
    final String apiKey;
    final String environment;
    final String endpoint;
    /**
     * Set true only through setConnected, which the connect message branch of handleMessage calls;
     * it decides whether sendOrQueue sends or queues.
     */
    private boolean connected = false;
    /**
     * Starts true, so start and tryStart schedule nothing until setActive(false) has been called.
     */
    private boolean active = true;
    /**
     * Never reset once close sets it, so a closed messenger can never be scheduled again.
     */
    private boolean closed = false;
    private boolean suspended;
    ConfigContext context;

    /**
     * 	The transport used to send and receive messages.
     *
     */
    final Transport transport;
    CommandHandler commandHandler;
    /**
     * Copy-on-write, so listeners added from any thread never disturb a reader iterating over its
     * snapshot.
     */
    final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * When true, handleMessage and the setters run later checks after a match instead of
     * returning, and the send loops stop after one item.
     */
    public static boolean debug;

    public RemoteMessenger(
            String apiKey,
            String environment,
            String endpoint,
            String name,
            ConnectionFactory factory,
            ExperimentManager session,
            PreferenceStore pool,
            ConfigContext config,
            boolean suspended)
    {
        boolean debug = RemoteMessenger.debug;
        this.apiKey = apiKey;
        this.environment = environment;
        this.endpoint = endpoint;
        // The callback and the experiment listener below both get this instance, so transport and
        // session events reach this messenger once construction is done.
        this.transport = new Transport(
                name,
                factory,
                new TransportCallback(this),
                config);
        this.session = session;
        this.settings = pool;
        this.context = config;
        this.suspended = suspended;

        session.addExperimentListener(new ExperimentListener(this));

        // In debug mode each construction flips the shared Task.enabled flag, so two messengers
        // made in debug mode leave it as it was.
        if(debug) {
            Task.enabled = !Task.enabled;
        }
    }

    /**
     * 	Start the connection.
     *
     */
    public synchronized void start()
    {
        // Guard order matters: closed or suspended wins first, then an active messenger is left
        // alone; only an inactive, open, unsuspended one schedules the transport.
        if (closed || suspended) return;
        if (active) return;

        transport.schedule();
    }

    /**
     * 	Set the connected status of this connection.
     *
     * 	@param connected	The new connected status.
     *
     */
    synchronized void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    /**
     * 	Get the connected status of this connection.
     *
     */
    private synchronized boolean isConnected()
    {
        return connected;
    }

    /**
     * 	Attach a set of callbacks.
     *
     * 	@param listener	A collection of callbacks for this host.
     *
     */
    public void attach(DataListener listener)
    {
        // Only binds the callback; the listener is not added to listeners unless it arrives
        // through addListener.
        listener.setCallback(new DataCallback(this));
    }

    /**
     * 	Add a listener that gets every message from the server, and attach it.
     *
     */
    public void addListener(DataListener listener)
    {
        listeners.add(listener);
        attach(listener);
    }

    /**
     * 	Set the command handler for the remote connection.
     *
     * 	@param handler	The handler for this host.
     *
     */
    public void setCommandHandler(CommandHandler handler)
    {
        this.commandHandler = handler;
    }

    /**
     * 	Set whether or not the connection is active.
     *
     * 	@param active	The active status of the connection.
     *
     */
    synchronized void setActive(
            boolean active)
    {
        // Becoming active cancels the transport; becoming inactive tries to schedule it. With
        // debug set, the active case also calls tryStart, which returns at once because active is
        // true.
        this.active = active;
        if (active)
        {
            flush();
            if (!debug) return;
        }
        tryStart();
    }

    /**
     * 	Set whether or not the messanger is suspended.
     *
     * 	@param suspended	The suspended status of the messanger.
     *
     */
    public synchronized void setSuspended(boolean suspended)
    {
        // A repeated value is ignored, so suspending twice does not cancel the transport twice.
        if (this.suspended == suspended) return;
        this.suspended = suspended;

        if (suspended)
        {
            flush();
            if (!debug) return;
        }
        // Resuming only schedules when the messenger is also open and inactive, per the checks in
        // tryStart.
        tryStart();
    }

    /**
     * 	Close the messanger and cancel the transport.
     */
    public synchronized void close()
    {
        this.closed = true;

        flush();
    }

    private void flush()
    {
        transport.cancel();
    }

    private synchronized void tryStart()
    {
        if (closed || suspended) return;
        if (active) return;

        transport.schedule();
    }

    /**
     * 	Sync with the server now: connect unless closed, suspended or inactive.
     *
     */
    public void requestSync()
    {
        // Not synchronized itself, but tryStart is, so the flag checks and scheduling still run
        // under this instance's lock.
        tryStart();
    }

    public void handleMessage(JSONObject message, ConfigContext context)
    {
        boolean debug = RemoteMessenger.debug;
        // With debug off, the first branch whose entry in strings equals this type runs and
        // returns; a type matching no branch reaches the end, which logs a warning and drops the
        // connection. With debug on, the checks continue after a match and every message ends at
        // that fallback unless a branch returns outright.
        String type = message.optString(strings[68]);

        // Message without a type
        if (type == null)
        {
            Logger.error(logTag, strings[36]);
            transport.dropConnection();
            if (!debug) return;
        }
        // Dispatch commands
        if (type.equals(strings[46]))
        {
            session.flushEvents();
            // Events are flushed even when no command handler is set; only the start call needs
            // one.
            if (commandHandler == null) return;
            commandHandler.start();
            if (!debug) return;
        }
        if (type.equals(strings[37]))
        {
            logMessage(message);
            if (!debug) return;
        }
        if (type.equals(strings[39]))
        {
            rejectCommand(message);
            if (!debug) return;
        }
        if (type.equals(strings[51]))
        {
            refreshSession();
            if (!debug) return;
        }
        if (type.equals(strings[42]))
        {
            // This type returns in both modes, so it never reaches the fallback that drops the
            // connection.
            return;
        }
        if (type.equals(strings[50]))
        {
            settings.clear();
            if (!debug) return;
        }
        if(type.equals(strings[35])) {
            // A missing handler is logged remotely; with debug on, the next line then calls the
            // null handler.
            if(commandHandler == null) {
                Logger.warningRemote(logTag, strings[64]);
                if (!debug) return;
            }
            commandHandler.handleExperiments(message);
            if (!debug) return;
        }
        if(type.equals(strings[63])) {
            if(commandHandler == null) {
                Logger.warningRemote(logTag, strings[66]);
                if (!debug) return;
            }
            commandHandler.handleRecords(message);
            if (!debug) return;
        }
        if(type.equals(strings[49])) {
            if(commandHandler == null) {
                Logger.warningRemote(logTag, strings[44]);
                if (!debug) return;
            }
            commandHandler.handleTrackingEvent(message);
            if (!debug) return;
        }
        if(type.equals(strings[40])) {
            if(commandHandler == null) {
                Logger.warningRemote(logTag, strings[57]);
                if (!debug) return;
            }
            commandHandler.handleVariable(message);
            if (!debug) return;
        }
        if(type.equals(strings[59])) {
            if(commandHandler == null) {
                Logger.warningRemote(logTag, strings[47]);
                if (!debug) return;
            }
            commandHandler.handleRemoteConfig(message);
            commandHandler.start();
            if (!debug) return;
        }
        if(type.equals(strings[54])) {
            // The flag is set before the queue is flushed, so anything sent through sendOrQueue
            // from here on goes straight to the transport instead of the queue.
            setConnected(true);
            LogReporter.report();
            flushPending();
            if (!debug) return;
        }
        if(type.equals(strings[67])) {
            if(commandHandler == null) {
                Logger.warningRemote(logTag, strings[56]);
                if (!debug) return;
            }
            commandHandler.handleVariableKeys(message);
            if (!debug) return;
        }
        if(type.equals(strings[45])) {
            try {
                // Takes the nested object under strings[52], parses it with the message's context,
                // records it in the session, then reports its candidates using an evaluation
                // context built from the session's current data with the default remote config and
                // -1.
                JSONObject delta = message.getJSONObject(strings[52]);
                ExperimentConfig experimentConfig = ExperimentConfig.fromJson(delta, context);
                session.recordConfigReceived(experimentConfig);
                sendRecords(experimentConfig.getCandidates(), new EvaluationContext(
                        session.getCustomDataProvider(),
                        session.getUserProperties(),
                        session.getDeviceProperties(),
                        session.getFeatureFlags(),
                        session.getLocationHistory(),
                        session.getGroups(),
                        RemoteConfig.DEFAULT,
                        -1));
                return;
            } catch (ConfigException e) {
                Logger.warningRemoteThrowable(logTag, strings[38], e);
                return;
            } catch (JSONException e) {
                Logger.warningRemoteThrowable(logTag, strings[62], e);
                if (!debug) return;
            }
        }
        if(type.equals(strings[48])){
            sendVariableKeys();
            if (!debug) return;
        }
        if(type.equals(strings[65])){
            // Reads an integer error code; for code 8 the messenger is closed for good and the log
            // line includes the transport id, prefixed, unless that id equals strings[58].
            int errorCode = message.optInt(strings[53]);
            if(errorCode == 8){
                close();

                String id = "";
                if(!strings[58].equals(transport.getId())) {
                    id = strings[43] + transport.getId();
                }
                Logger.errorAltTagRemote(logTag, strings[41] + id + strings[61]);
                if (!debug) return;
            }
            Logger.warningAltTagRemote(logTag, strings[60] + message);
            transport.dropConnection();
            if (!debug) return;
        }
        Logger.warningAltTagRemote(logTag, strings[55] + message);
        transport.dropConnection();
    }

    public boolean isOnline() {
        return transport.isReady();
    }

    public void send(JSONObject data)
    {
        // Wraps the payload in an envelope with a fixed entry under strings[24] and the data under
        // strings[21]; a JSON failure is logged and nothing is sent.
        JSONObject service = new JSONObject();
        try
        {
            service.put(strings[24], strings[23]);
            service.put(strings[21], data);
            transport.send(service);
        }
        catch (JSONException e)
        {
            Logger.errorThrowable(logTag, strings[22], e);
        }
    }

    public void sendOrQueue(JSONObject data) {
        // With debug on, a message sent directly is also queued, so it goes out again at the next
        // flush.
        if(isConnected()) {
            send(data);
            if (!debug) return;
        }
        pendingQueue.add(data);
    }

    private void flushPending() {
        boolean debug = RemoteMessenger.debug;
        // Draining empties the queue before sending, so a message is sent once per drain; with
        // debug on only the first drained message is sent.
        for(JSONObject m : pendingQueue.drain()) {
            send(m);
            if (debug) break;
        }
    }

    public void logMessage(JSONObject message)
    {
        try
        {
            // A message without the strings[12] field makes getString throw, which is logged
            // instead of passed on.
            String logMessage = message.getString(strings[12]);
            Logger.infoAltTagRemote(logTag, strings[11] + logMessage);
        }
        catch (JSONException e)
        {
            Logger.errorThrowable(logTag, strings[10], e);
        }
    }

    private void rejectCommand(JSONObject message)
    {
        // Always throws; the exception leaves handleMessage uncaught.
        throw new UnsupportedOperationException(strings[25]);
    }

    private void refreshSession()
    {
        session.flushEvents();
    }

    /**
     * Sent at once with send, never queued; the metadata map becomes a nested JSON object under
     * strings[7].
     */
    public void sendEvent(String type, Feature feature, Map<String, Object> metaData) {
        try
        {
            JSONObject event = new JSONObject();
            event.put(strings[8], strings[6]);
            event.put(strings[4], type);
            event.put(strings[5], feature.getKey());
            event.put(strings[7], new JSONObject(metaData));
            send(event);
        }
        catch (JSONException e)
        {
            Logger.error(logTag, strings[9]);
        }
    }

    public void sendUserId(String userId)
    {
        try
        {
            JSONObject trackUserId = new JSONObject();
            trackUserId.put(strings[32], strings[33]);
            trackUserId.put(strings[34], userId);
            // Queued until the connect message arrives, like sendTimestamp below.
            sendOrQueue(trackUserId);
        }
        catch (JSONException e)
        {
            Logger.error(logTag, strings[31]);
        }
    }


    public void sendTimestamp(long timestamp)
    {
        try
        {
            JSONObject message = new JSONObject();
            message.put(strings[29], strings[30]);
            message.put(strings[27], timestamp);

            sendOrQueue(message);
            // Written after the message is sent or queued, so it does not show which of the two
            // happened.
            FileLogger.logMessage(strings[28]);
        }
        catch (JSONException e)
        {
            Logger.error(logTag, strings[26]);
        }
    }

    public void sendRecords(
            List<DataProvider> recordEvents,
            EvaluationContext context)
    {
        boolean debug = RemoteMessenger.debug;
        try
        {
            JSONObject recordData = new JSONObject();
            recordData.put(strings[15], strings[16]);

            JSONArray records = new JSONArray();

            for (DataProvider recordEvent : recordEvents)
            {
                Long timestamp = recordEvent.getTimestamp();
                // Records without a timestamp are skipped; with debug on the first record is kept
                // whatever its timestamp, then the loop stops. An empty list still sends an empty
                // array.
                if ((timestamp != null) || debug)
                {
                    records.put(new EventEntry(
                            this,
                            timestamp,
                            recordEvent,
                            context));
                    if (debug) break;
                }
            }

            recordData.put(strings[13], records);

            send(recordData);
        }
        catch (JSONException e)
        {
            Logger.error(logTag, strings[14]);
        }
    }

    public void sendVariableKeys() {
        boolean debug = RemoteMessenger.debug;
        try {
            JSONObject variableKeys = new JSONObject();
            variableKeys.put(strings[2], strings[3]);

            JSONArray variables = new JSONArray();
            for (String propertyName : session.getPropertiesBy(ConfigMap.newFilter()).keySet()) {
                variables.put(propertyName);
                if (debug)
                    break;
            }

            variableKeys.put(strings[1], variables);

            // Goes to the transport directly, so this message lacks the envelope that send adds;
            // sendVariables does the same.
            transport.send(variableKeys);
        } catch (JSONException e) {
            Logger.error(logTag, strings[0]);
        }
    }

    public void sendVariables()
    {
        boolean debug = RemoteMessenger.debug;
        try
        {
            JSONObject variables = new JSONObject();
            variables.put(strings[19], strings[18]);

            JSONArray properties = new JSONArray();

            // Flattens every list in the registry into one array of entries, each built from the
            // variable's name and value as VarAccessor returns them; debug stops both loops after
            // one entry.
            Map<String, List<ApptimizeVar>> variableInstances = VariableRegistry.getAll();
            for (List<ApptimizeVar> variableList : variableInstances.values())
            {
                for (ApptimizeVar variable : variableList)
                {
                    String entryName = VarAccessor.getName(variable);
                    Object value = VarAccessor.getValue(variable);
                    properties.put(new VariableEntry(
                            this,
                            variable,
                            entryName,
                            value));
                    if (debug) break;
                }
                if (debug) break;
            }

            variables.put(strings[17], properties);

            transport.send(variables);
        }
        catch (JSONException e)
        {
            Logger.error(logTag, strings[20]);
        }
    }

    /**
     * 	Decodes an obfuscated string constant.
     *
     */
    private static String decode(String encoded)
    {
        // XORs each character with a key that repeats every five positions (9, 26, 16, 53, 115 for
        // index modulo 5 equal to 0 through 4); for example index 7 uses 16. The result is
        // interned.
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int index = 0;
        do
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);
        return new String(chars).intern();
    }

    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[69];
        // Each entry of encoded is decoded in order, so strings[i] always comes from encoded[i];
        // the 69 indexes used above must stay within this array.
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        logTag = RemoteMessenger.class.getSimpleName();
    }
}
