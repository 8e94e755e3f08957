/*
 * Measures elapsed wall-clock milliseconds from construction or the last start call. On stop it
 * writes a caret-separated TIMING line to the log when a description is given or the elapsed time
 * reaches the threshold. Each logged stop also records its time, so the next logged line can show
 * the gap since it.
 */
package ru.ip.server.logging;

import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Таймер выполнения, пишет замеры в лог с префиксом TIMING
 *
 */
public class ExecutionTimer {
	
	public static final String TIMING_SEP_CHAR = "^";
	public static final String TIMING_PREFIX = "TIMING" + TIMING_SEP_CHAR;
	
	public static final Long SLOW_QUERY_CONSOLE_LOG_THRESHOLD = 5_000L;
	public static final Long SLOW_QUERY_DB_LOG_THRESHOLD = 10_000L;
	
	public static final Long RULE_THRESHOLD = 50L;
	
	private final Log log;
	private final String timerName;
	private String info = "";
	private Long startTime;
	private Long lastStopTime;
	private Long stopTime;
	private Long totalExecutionTime;
	/**
	 * Zero, negative or null disables the filter, so every stop is logged; the constructors
	 * without a threshold pass 0.
	 */
	private final Long threshold;

	public ExecutionTimer(String className, String name) {
		this(className, name, 0L);
	}

	public ExecutionTimer(Class clazz, String name) {
		this(clazz.getName(), name, 0L);
	}
	
	public ExecutionTimer(Class clazz, String name, Long threshold) {
		this(clazz.getName(), name, threshold);
	}
	
	@SuppressWarnings("unchecked")
	public ExecutionTimer(String className, String name, Long threshold) {
		startTime = System.currentTimeMillis();
		this.timerName = name;
		this.threshold = threshold;
		this.log = Log.getLogger(className);
		start();
	}
	
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void start() {
		this.startTime = System.currentTimeMillis();
	}
	
	public void stop() {
		stop(null);
	}
	
	
	@SuppressWarnings("unchecked")
	public void stop(String description) {
		stopTime = System.currentTimeMillis();
		totalExecutionTime = stopTime - startTime;
		// Example with threshold 50: a stop after 30 ms with no description writes nothing, while
		// one after 60 ms is logged.
		if (!CommonUtils.isEmpty(description) || CommonUtils.isEmpty(threshold) || threshold <= 0 || totalExecutionTime >= threshold) {
			StringBuilder sb = new StringBuilder(TIMING_PREFIX);
			sb.append(ContextUtils.getContextTag()).append(TIMING_SEP_CHAR)
				.append(timerName);
			if (!CommonUtils.isEmpty(description))
				sb.append(" (").append(description).append(")");
			sb.append(TIMING_SEP_CHAR).append(totalExecutionTime).append(TIMING_SEP_CHAR);
			// The gap column stays empty on the first logged stop. lastStopTime only advances when
			// a line is written, so silent stops do not shorten the gap.
			if (lastStopTime != null) {
				sb.append(stopTime - lastStopTime);			
			}
			sb.append(TIMING_SEP_CHAR);
			if (info != null) {
				// Line breaks in info become spaces, so each measurement stays on one log line.
				sb.append(info.replace("\n", " ").replace("\r", " "));
			}
			sb.append(TIMING_SEP_CHAR);
			log.info(sb.toString());
			lastStopTime = stopTime;
		}
	}
	
	public Long getStopTime() {
		return stopTime;
	}
	
	public Long getTotalExecutionTime() {
		return totalExecutionTime;
	}


}
