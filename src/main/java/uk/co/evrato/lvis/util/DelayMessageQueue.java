/*
 * Holds incoming messages and poll events until their server timestamp plus the current delay has
 * passed, then releases them. A one-thread scheduled executor runs a tick once a second after
 * start, and once more right after each add. A tick walks the queue. For each item that is due, it
 * moves the item's timestamps forward by the delay in whole seconds, hands the item to a subclass
 * hook, and removes it. A listings message also sets the maximum and default delay. stop clears
 * the queue and shuts the executor down.
 */
package uk.co.evrato.lvis.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.enmasse.model.Message;
import uk.co.evrato.enmasse.model.Poll;
import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.Listings;

public abstract class DelayMessageQueue extends ConcurrentLinkedQueue<DelayMessage> {
    private static final String logTag = DelayMessageQueue.class.getSimpleName();

    // Default delay
    private int defaultDelay = 0;
    /**
     * In milliseconds. It stays at Integer.MAX_VALUE, so setDelay has no cap, until a listings
     * message supplies a limit.
     */
    private int maxDelay = Integer.MAX_VALUE;

    // Delay
    private Integer delay = null;

    /**
     * Created lazily and set back to null by stop, so a later add or start gets a fresh executor.
     */
    private ScheduledExecutorService scheduledExecutor;
    /**
     * Receives update(null, null) after every tick, on the executor thread.
     */
    private Observer tickObserver;

    public void registerTickObserver(Observer tickObserver) {
        this.tickObserver = tickObserver;
    }

    public void start() {
        ELog.d(LViS.TAG, "DelayMessageQueue start");
        // Periodic ticks exist only after start. add alone triggers a single tick each time.
        getScheduledExecutorService().scheduleAtFixedRate(tickTask, 0, 1000, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        ELog.d(LViS.TAG, "DelayMessageQueue stop");
        // The queue is cleared before shutdownNow, so nothing left over is dispatched by a tick
        // that is still running.
        clear();

        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
            scheduledExecutor = null;
        }
    }

    /**
     * Synchronized so that concurrent add, start and stop calls cannot create two executors.
     */
    public synchronized ScheduledExecutorService getScheduledExecutorService() {
        if (scheduledExecutor == null) {
            scheduledExecutor = Executors.newScheduledThreadPool(1);
        }
        return scheduledExecutor;
    }

    public void setDelay(int value) {
        // The value is clamped into 0..maxDelay, in milliseconds. With maxDelay 30000: -5 gives 0,
        // 45000 gives 30000 and 12000 stays 12000.
        if (value <= 0) {
            delay = 0;
        }
        else if (value >= maxDelay) {
            delay = maxDelay;
        }
        else {
            delay = value;
        }

        ELog.d(LViS.TAG,
                 String.format("setDelay value=%.2fs maxDelay=%.2fs delay=%.2fs",
                               value / 1000f, maxDelay / 1000f,
                               delay / 1000f));
    }

    public int getDelay() {
        // A null delay means none has been set yet, and it counts as 0.
        return delay != null ? delay : 0;
    }

    private void setMaxDelay(int maxDelay) {
        // Negative limits are ignored and the previous limit stays. The current delay is not
        // re-clamped here.
        if (maxDelay >= 0) {
            this.maxDelay = maxDelay;
        }
    }

    private void setDefaultDelay(int defaultDelay) {
        // The default is capped at maxDelay. It becomes the active delay only while delay is still
        // null, so once any setDelay has run, later defaults do not override it.
        if (defaultDelay >= 0) {
            this.defaultDelay = defaultDelay;
            if (this.defaultDelay >= maxDelay) {
                this.defaultDelay = maxDelay;
            }
            if (delay == null) {
                setDelay(this.defaultDelay);
            }
        }
    }

	@Override
	public boolean add(DelayMessage delayMessage) {
		// After adding, a tick is queued at once, so items that are already due (for example
		// listings or unknown kinds) go out without waiting for the next periodic tick.
		boolean b = super.add(delayMessage);
		getScheduledExecutorService().execute(tickTask);
		return b;
	}

	/**
	 * Runs on the executor thread, both from the fixed-rate schedule and from each add.
	 */
	private Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			processDueMessages();
			if (tickObserver != null) {
				tickObserver.update(null, null);
			}
		}
	};

    /**
     * The queue's iterator tolerates adds during the pass. Each due item is shifted, dispatched,
     * then removed. An item that throws is removed too, and the pass goes on with the next one.
     */
    private void processDueMessages() {
		// Items that are not due stay in place and are checked again on the next tick.
		Iterator<DelayMessage> it = DelayMessageQueue.this.iterator();
		while (it.hasNext()) {
			DelayMessage delayMessage = it.next();
			try {
				if (isDue(delayMessage)) {
					shiftMessage(delayMessage);
					dispatchMessage(delayMessage);
					it.remove();
				}
			} catch (Exception e) {
				// Errors are printed to standard output and not sent to ELog.
				System.out.println(logTag + " Exception=" + (e != null ? e.getMessage() : ""));
				e.printStackTrace();
				it.remove();
			}
		}
	}

	/**
	 * The message form wins over the poll form, the same rule isDue and shiftMessage use.
	 */
	private void dispatchMessage(DelayMessage delayMessage) {
		if (delayMessage.getMessage() != null) {
			onDelayedMessage(delayMessage.getMessage());
		} else {
			onDelayedPollMessage(delayMessage.getKlass(), delayMessage.getPoll());
		}
    }

    private boolean isDue(DelayMessage delayMessage) {
    	// Extract message type
    	String messageKlass = delayMessage.getMessage() != null ? delayMessage.getMessage().getKlass() : delayMessage.getKlass();

    	// create and revoke read their timestamp from the message body. p, reveal and stop read it
    	// from the Poll. Every other kind, including listings, is due at once.
    	if ("create".equals(messageKlass)) {
    		return isPublishDue(delayMessage.getMessage());
    	}
    	else if ("revoke".equals(messageKlass)) {
    		return isSentDue(delayMessage.getMessage());
    	}
    	else if ("p".equals(messageKlass)) {
    		return isStartDue(delayMessage.getPoll());
    	}
    	else if ("reveal".equals(messageKlass)) {
    		return isRevealDue(delayMessage.getPoll());
    	}
    	else if ("stop".equals(messageKlass)) {
    		return isStopDue(delayMessage.getPoll());
    	}

    	return isAlwaysDue();
    }

    private boolean isPublishDue(Message message) {
    	JsonObject json = new JsonParser().parse(message.getBody()).getAsJsonObject();

    	long publishedAt = json.get("published_at").getAsLong();

    	// The stamp is in seconds and is scaled to milliseconds before the delay in milliseconds
    	// is added. For example, published_at 1000 with a delay of 5000 is due once server time
    	// reaches 1005000.
    	return publishedAt * 1000L + getDelay() <= LViS.getInstance().getServerTime();
    }

    private boolean isSentDue(Message message) {
    	JsonObject json = new JsonParser().parse(message.getBody()).getAsJsonObject();

    	long sentAt = json.get("sent_at").getAsLong();

    	return sentAt * 1000L + getDelay() <= LViS.getInstance().getServerTime();
    }

    private boolean isStartDue(Poll poll) {
    	// The poll times are seconds, scaled the same way as message timestamps.
    	return poll.getStartTime() * 1000L + getDelay() <= LViS.getInstance().getServerTime();
    }

    private boolean isRevealDue(Poll poll) {
    	return poll.getRevealTime() * 1000L + getDelay() <= LViS.getInstance().getServerTime();
    }

    private boolean isStopDue(Poll poll) {
    	return poll.getStopTime() * 1000L + getDelay() <= LViS.getInstance().getServerTime();
    }

    private boolean isAlwaysDue() {
    	return true;
    }

    /**
     * Unknown kinds pass through unchanged. Only the kinds listed here have their times moved.
     */
    private void shiftMessage(DelayMessage delayMessage) {
    	// Extract message type
    	String messageKlass = delayMessage.getMessage() != null ? delayMessage.getMessage().getKlass() : delayMessage.getKlass();

    	if ("listings".equals(messageKlass)) {
    		shiftListings(delayMessage);
    	}
    	else if ("create".equals(messageKlass)) {
    		shiftCreate(delayMessage);
    	}
    	else if ("revoke".equals(messageKlass)) {
    		shiftRevoke(delayMessage);
    	}
    	else if ("p".equals(messageKlass)) {
    		shiftPollStart(delayMessage);
    	}
    	else if ("reveal".equals(messageKlass)) {
    		shiftPollReveal(delayMessage);
    	}
    	else if ("stop".equals(messageKlass)) {
    		shiftPollStop(delayMessage);
    	}
    }

    /**
     * Shifts a snapshot message's published and updated times by the delay. For prediction
     * snapshots it also shifts the poll times inside data. It then dispatches the message straight
     * to the hook on the caller's thread, without going through the queue or isDue.
     */
    public void adaptSnapshot(DelayMessage delayMessage) {
    	Message message = delayMessage.getMessage();

        com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new StringReader(message.getBody()));
        reader.setLenient(true);
    	JsonObject json = new JsonParser().parse(reader).getAsJsonObject();

    	// Integer division drops partial seconds: a delay of 2500 ms moves the times by 2 s.
    	long publishedAt = json.get("published_at").getAsLong() + (getDelay() / 1000);
    	long updatedAt = json.get("updated_at").getAsLong() + (getDelay() / 1000);

    	json.addProperty("published_at", publishedAt);
    	// The ISO strings are rebuilt from the shifted seconds, so they agree with the numeric
    	// fields.
    	json.addProperty("published_at_iso", Misc.getFormattedDate(publishedAt * 1000));
    	json.addProperty("updated_at", updatedAt);
    	json.addProperty("updated_at_iso", Misc.getFormattedDate(updatedAt * 1000));

    	String type = json.get("type").getAsString();

    	if ("prediction".equals(type)) {
    		shiftPredictionData(json);
    	}
    	else {
    		// Types other than prediction keep their inner times unchanged.
    		skipShift(json);
    	}

        // A new Message is built with the original channel and klass, because only the body text
        // changes.
        delayMessage.setMessage(new Message.Builder()
    	        .header(message.getChannel(), message.getKlass())
    	        .body(json.toString())
    	        .build());

    	dispatchMessage(delayMessage);
    }

    private void shiftPredictionData(JsonObject json) {
        // data is optional, but when it is present all three times must be present too.
        if (json.get("data") != null) {
            JsonObject data = json.get("data").getAsJsonObject();

            long startAt = data.get("start_at").getAsLong();
            long stopAt = data.get("stop_at").getAsLong();
            long revealAnswerAt = data.get("reveal_answer_at").getAsLong();

            data.addProperty("start_at", startAt + (getDelay() / 1000));
            data.addProperty("stop_at", stopAt + (getDelay() / 1000));
            data.addProperty("reveal_answer_at", revealAnswerAt + (getDelay() / 1000));

            json.add("data", data);
        }
    }

    private void skipShift(JsonObject json) {
    }

    /**
     * Parses the body into Listings, updates the delay limits, shifts every event, and stores the
     * result as a new message body.
     */
    private void shiftListings(DelayMessage delayMessage) {
        Message message = delayMessage.getMessage();

        com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new StringReader(message.getBody()));
        reader.setLenient(true);
        Listings listings = Enmasse.getGson().fromJson(reader, Listings.class);

		// Set maxDelay and defaultDelay
		setMaxDelay(listings.getProject().getAudioSyncMaxDelay() * 1000);
		setDefaultDelay(listings.getProject().getAudioSyncDefaultDelay() * 1000);

        // Shift the times of all events
        for (Event event : listings.getEvents()) {
            // The events are shifted after the delay limits have been updated, so they use a delay
            // the default may have just set.
            shiftEvent(event);
        }

        // The body is re-serialized with the same Gson instance used to parse it.
        delayMessage.setMessage(new Message.Builder()
        	        .header(message.getChannel(), message.getKlass())
        	        .body(Enmasse.getGson().toJson(listings))
        	        .build());
    }

    private void shiftEvent(Event event) {
        // With a delay of 7000 ms, a start of 100 becomes 107 and its ISO string is recomputed
        // from 107000 ms.
        event.setStartAt(event.getStartAt() + (getDelay() / 1000));
        event.setEndAt(event.getEndAt() + (getDelay() / 1000));
        event.setStartAtIso(Misc.getFormattedDate(event.getStartAt() * 1000L));
        event.setEndAtIso(Misc.getFormattedDate(event.getEndAt() * 1000L));
        // Each event records the delay that was applied to it, in seconds like its times.
        event.setAdaptDelay(getDelay() / 1000);
    }

	/**
	 * Does the same time shift as the first half of adaptSnapshot, but with no per-type step and
	 * no dispatch.
	 */
	private void shiftCreate(DelayMessage delayMessage) {
		Message message = delayMessage.getMessage();

        com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new StringReader(message.getBody()));
        reader.setLenient(true);
    	JsonObject json = new JsonParser().parse(reader).getAsJsonObject();

    	long publishedAt = json.get("published_at").getAsLong() + (getDelay() / 1000);
    	long updatedAt = json.get("updated_at").getAsLong() + (getDelay() / 1000);

    	json.addProperty("published_at", publishedAt);
    	json.addProperty("published_at_iso", Misc.getFormattedDate(publishedAt * 1000));
    	json.addProperty("updated_at", updatedAt);
    	json.addProperty("updated_at_iso", Misc.getFormattedDate(updatedAt * 1000));

        delayMessage.setMessage(new Message.Builder()
    	        .header(message.getChannel(), message.getKlass())
    	        .body(json.toString())
    	        .build());
	}

	private void shiftRevoke(DelayMessage delayMessage) {
		Message message = delayMessage.getMessage();

    	// Parsed strictly, unlike create and listings, which use a lenient reader.
    	JsonObject json = new JsonParser().parse(message.getBody()).getAsJsonObject();

    	long sentAt = json.get("sent_at").getAsLong() + (getDelay() / 1000);

    	json.addProperty("sent_at", sentAt);
    	json.addProperty("sent_at_iso", Misc.getFormattedDate(sentAt * 1000));

        delayMessage.setMessage(new Message.Builder()
    	        .header(message.getChannel(), message.getKlass())
    	        .body(json.toString())
    	        .build());
	}

	private void shiftPollStart(DelayMessage delayMessage) {
		Poll poll = delayMessage.getPoll();
		// The Poll is changed in place. setPoll stores the same object again.
		poll.setStartTime(poll.getStartTime() + (getDelay() / 1000));
		delayMessage.setPoll(poll);
	}

	private void shiftPollReveal(DelayMessage delayMessage) {
		Poll poll = delayMessage.getPoll();
		poll.setRevealTime(poll.getRevealTime() + (getDelay() / 1000));
		delayMessage.setPoll(poll);
	}

	private void shiftPollStop(DelayMessage delayMessage) {
		Poll poll = delayMessage.getPoll();
		poll.setStopTime(poll.getStopTime() + (getDelay() / 1000));
		delayMessage.setPoll(poll);
	}

	/**
	 * Called from the tick thread for queued items, and from the caller's thread for
	 * adaptSnapshot.
	 */
	protected abstract void onDelayedMessage(Message message);
	protected abstract void onDelayedPollMessage(String klass, Poll poll);
}
