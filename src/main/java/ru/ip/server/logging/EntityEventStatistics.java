/*
 * Counts events per record tag and event type, keeping updates apart from transitions by
 * transition id. It throws a ValidationException, reported as a cyclic event, once a count would
 * pass MAX_COUNT. reset discards all counts.
 */
package ru.ip.server.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;

public class EntityEventStatistics {

	public static final Integer MAX_COUNT = 5000;
	private static final String UPDATE_EVENT = "UPDATE";
	private static final String TRANSITION_EVENT = "TRANSITION";

	/**
	 * The outer key is the record tag; the inner key is UPDATE, or TRANSITION_ followed by the
	 * transition id, e.g. TRANSITION_7.
	 */
	private Map<String, Map<String, Integer>> eventCount = new HashMap<>();

	public void registerUpdate(String recordTag) {
		increment(recordTag, UPDATE_EVENT);
	}
	
	public void registerTransition(String recordTag, Integer transitionId) {
		increment(recordTag, TRANSITION_EVENT + "_" + transitionId);
	}
	
	public Integer getCount(String recordTag, String eventType) {
		return Optional.ofNullable(eventCount.get(recordTag))
				.map(m -> m.get(eventType))
				.orElse(0);
	}
	
	/**
	 * The first event for a new tag is stored as 1 without a limit check. Later events read the
	 * stored count, so the 5001st event for one tag and type throws before it is stored, and the
	 * count stays at 5000.
	 */
	private void increment(String recordTag, String eventType) {
		Map<String, Integer> countStats = eventCount.get(recordTag);
		if (countStats == null) {
			countStats = new HashMap<>();
			countStats.put(eventType, 1);
			eventCount.put(recordTag, countStats);
		} else {
			Integer count = CommonUtils.emptySub(countStats.get(eventType), 0);
			count++;
			if (count > MAX_COUNT)
				throw new ValidationException(String.format("Entity %s: cyclic %s detected. Statistics: %s", recordTag, eventType, countStats));
			countStats.put(eventType, count);
		}
	}

	public void reset() {
		eventCount = new HashMap<>();
	}

	@Override
	public String toString() {
		return "EventStatistics:\n    " + CommonUtils.join(eventCount.entrySet(), "\n    ");
	}


}
