/*
 * A small in-process stand-in for the outside message-bus client library, written for this
 * project so that it builds and runs without that library. It is not that library.
 */
package com.wind.mb.client;

import com.wind.mb.client.declare.v3.MessageV2;
import com.wind.mb.client.declare.v3.MessageV2Return;
import com.wind.mb.client.intf.IMBMessageV2Listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * An in-process bus. Every instance shares one static hub: listeners handed to addDefaultMBConfig
 * by any instance receive what any instance sends, and a reply posted with postMessageV2 goes back
 * to the sender waiting on the original message.
 */
public class Expo4Warper {
	/** No reply came within the timeout. */
	private static final int ERR_TIMEOUT = -1;
	/** No listener is on the bus. */
	private static final int ERR_NO_LISTENER = -2;

	private static final Logger logger = Logger.getLogger(Expo4Warper.class);

	/** A listener of the hub with the config name it was registered under. */
	private static class Registered {
		final String configName;
		final IMBMessageV2Listener listener;

		Registered(String configName, IMBMessageV2Listener listener) {
			this.configName = configName;
			this.listener = listener;
		}
	}

	private static final List<Registered> listeners = new CopyOnWriteArrayList<Registered>();

	/** Senders waiting for a reply, keyed by the message they sent (identity). */
	private static final Map<MessageV2, BlockingQueue<MessageV2>> waiting = new ConcurrentHashMap<MessageV2, BlockingQueue<MessageV2>>();

	/** Delivers messages on daemon threads, so a slow listener does not hold up the sender's timeout. */
	private static final ExecutorService deliverer = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "mb-deliver");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Puts the listener on the hub under the config name; a null listener (a sender only) adds
	 * nothing.
	 */
	public void addDefaultMBConfig(String configName, IMBMessageV2Listener listener) {
		if (listener != null) {
			listeners.add(new Registered(configName, listener));
		}
	}

	/**
	 * Nothing to connect in process: the hub is ready once a listener is added.
	 */
	public void start() {
	}

	/**
	 * Hands the message to every listener of the hub and waits up to milliseconds for the reply
	 * one of them posts with postMessageV2(msg.reply()).
	 */
	public MessageV2Return sendMessage(final MessageV2 msg, int milliseconds) {
		if (listeners.isEmpty()) {
			return new MessageV2Return(ERR_NO_LISTENER, "no listener on the bus");
		}
		BlockingQueue<MessageV2> slot = new ArrayBlockingQueue<MessageV2>(1);
		waiting.put(msg, slot);
		try {
			for (final Registered entry : listeners) {
				deliverer.execute(new Runnable() {
					@Override
					public void run() {
						try {
							entry.listener.OnMessage(entry.configName, msg);
						} catch (Exception e) {
							logger.error("listener failed on message: " + e, e);
						}
					}
				});
			}
			MessageV2 reply = slot.poll(milliseconds, TimeUnit.MILLISECONDS);
			if (reply == null) {
				return new MessageV2Return(ERR_TIMEOUT, "no reply within " + milliseconds + " ms");
			}
			return new MessageV2Return(reply);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new MessageV2Return(ERR_TIMEOUT, "interrupted while waiting for the reply");
		} finally {
			waiting.remove(msg);
		}
	}

	/**
	 * Posts a reply made with reply(): it goes to the sender still waiting on the original
	 * message. A reply that nobody waits for any more, or a message that is no reply, is dropped.
	 */
	public void postMessageV2(MessageV2 msg) {
		if (msg == null || msg.getRequest() == null) {
			return;
		}
		BlockingQueue<MessageV2> slot = waiting.get(msg.getRequest());
		if (slot != null) {
			slot.offer(msg);
		}
	}
}
