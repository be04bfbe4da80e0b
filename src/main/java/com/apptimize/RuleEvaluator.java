package com.apptimize;

/** The walker of the allocation pass; keeps the ids that allocation draws are made from. */
class RuleEvaluator extends BaseSession {
    private final String clientId;
    private final String sessionId;

    RuleEvaluator(final String clientId, final String sessionId, final CompositeNode root) {
        super(root, null);
        this.clientId = clientId;
        this.sessionId = sessionId;
    }

    String getClientId() {
        return this.clientId;
    }

    String getSessionId() {
        return this.sessionId;
    }
}
