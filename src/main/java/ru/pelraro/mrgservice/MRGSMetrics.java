/*
 * Queues metric records for sending. Each overload fills the omitted arguments (value 1, level 0,
 * object id 0) and ends in the four-argument form. That form logs the call and hands the transfer
 * buffer a request holding the values as GET parameters and an empty POST part.
 */
package ru.pelraro.mrgservice;

public class MRGSMetrics {

	public final static int APP_RUN = -1;
	public final static int APP_RUN_REG_OBJECT = 1;
	public final static int APP_RUN_RESUME_OBJECT = 2;
	public final static int APP_RUN_CLEAN_START_OBJECT = 3;

	private final static String LOG_TAG = "[METRICS] ";

	public static void addMetric(int metricId) {
		addMetric(metricId, 1, 0, 0);
	}

	public static void addMetric(int metricId, int metricValue) {
		addMetric(metricId, metricValue, 0, 0);
	}

	public static void addMetric(int metricId, int metricValue, int level) {
		addMetric(metricId, metricValue, level, 0);
	}

	public static void addMetric(int metricId, int metricValue, int level, int metricObjectId) {
		MRGSLog.v(LOG_TAG + String.format("addMetric(%d, %d, %d, %d)", metricId, metricValue, level, metricObjectId));

		MRGSMap data = new MRGSMap();

		MRGSMap getParams = new MRGSMap();
		getParams.addObject("action", "addMetric");
		getParams.addObject("metricId", metricId);
		getParams.addObject("metricLevel", level);
		getParams.addObject("metricObjectId", metricObjectId);
		getParams.addObject("metricValue", metricValue);
		data.put("GET", getParams);
		data.put("POST", new MRGSMap());

		MRGSTransferManager.addToSendingBuffer(data);
	}
}
