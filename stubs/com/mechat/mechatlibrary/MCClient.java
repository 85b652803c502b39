/*
 * Stand-in for the hosted help-desk chat SDK (no registry serves it, and its chat service can't be
 * had here). It opens no chat: it keeps a record of each conversation that the app asks for.
 */
package com.mechat.mechatlibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * A single shared instance holds the list, and getConversations returns that live list, not a
 * copy.
 */
public class MCClient {
	private static final MCClient instance = new MCClient();
	private final List<MCOnlineConfig> conversations = new ArrayList<MCOnlineConfig>();

	public static MCClient getInstance() {
		return instance;
	}

	public void startMCConversationActivity(MCOnlineConfig config) {
		conversations.add(config);
	}

	public List<MCOnlineConfig> getConversations() {
		return conversations;
	}
}
