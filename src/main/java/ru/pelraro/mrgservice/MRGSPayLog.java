/*
 * Collects timestamped purchase-flow log lines in one process-wide buffer and can ship that buffer
 * to the server as an exception report. Each line written through log gets a prefix with the time,
 * the process id and the tag. clear empties the buffer, but if setSendForce was called since the
 * last clear, it first sends the buffer with a fixed header and resets the flag.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

class MRGSPayLog
{
	private static MRGSPayLog _instance = null;
	/**
	 * Grows until clear or sendToServer empties it; each append is individually synchronized.
	 */
	private final StringBuffer _buff = new StringBuffer();
	private boolean _sendForce = false;

	private void add(String tag, String mess) {
		Calendar c = Calendar.getInstance();  

		SimpleDateFormat sdf = new SimpleDateFormat("[yyyy:MM:dd HH:mm:ss] ");
		String strDate = sdf.format(c.getTime());

		_buff.append(strDate)
				.append(android.os.Process.myPid())
				.append(" - ")
				.append("[").append(tag).append("]:")
				.append(mess)
				.append("\n");
	}
	
	void clear() {
		if (_sendForce) {
			sendToServer("Force send info");
			_sendForce = false;
		}
		
		_buff.setLength(0);
	}
	
	private MRGSPayLog ()
	{

	}

	static void setSendForce()
	{
		MRGSPayLog.instance()._sendForce = true;
	}
	
	void sendToServer(String finalError) {
		// Puts the final error first, so the report reads as the header followed by the log lines
		// in order. The buffer is emptied after its text is copied into the POST map, so no line
		// is carried into a later report.
		_buff.insert(0, finalError + "\n");
		
		MRGSMap params2Send = new MRGSMap();
		params2Send.put("GET", new MRGSMap("action", "HandleException"));
		MRGSMap post = new MRGSMap();
		post.put("Description", _buff.toString());
		post.put("Reason", "MRGSPayLog");
		params2Send.put("POST", post);
		
		_buff.setLength(0);
		
		MRGSTransferManager.addToSendingBuffer(params2Send);
	}

	static synchronized MRGSPayLog instance() {
		if (_instance == null) {
			_instance = new MRGSPayLog();
		}
		return _instance;
	}
	
	static void log(String tag, String text) {
		instance().add(tag, text);
		MRGSLog.d(tag+text);
	}
	
	static void log(String tag, String text, MRGSPurchaseItem item) {
		String s;
		if (item == null)
			s = "MRGSPurchaseItem is (null)";
		else
			s = item.toString();
		
		instance().add(tag, text + " " + s);
		MRGSLog.d(tag+text+" "+s);
	}

	static String convert(final Bundle bundle) {
		if (bundle == null)
			return "(null)";
		
		final Set<String> ks = bundle.keySet();
		
		final StringBuilder sBuilder = new StringBuilder();
		for (String k : ks) {
			// Writes each entry as "key"="value" followed by a comma and a space, including after
			// the last entry; an empty bundle yields an empty string.
			sBuilder.append('"').append(k).append("\"=\"").append(bundle.get(k)).append("\", ");
		}
		return sBuilder.toString();
	}
}
