/*
 * Handles incoming SMS broadcasts and claims those whose text carries the MSG: or MENSAGEM:
 * marker, which stops other receivers from getting them. The first such message loads message
 * types from a raw XML resource into DefaultMessageParser, and a static flag guards that load.
 * Parsing then runs on a shared static cached thread pool: ParserPool turns the text into a
 * ParseResult, the sender number is normalized, and CommandManager.receiveResponse gets all three.
 * After each message, a check that runs at most once a day compares database size with free
 * storage and may purge old data.
 */
package br.com.alritor.trackerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Log;

import br.com.alritor.dao.DB;
import br.com.alritor.trackerlib.formatter.DateFormatter;
import br.com.alritor.trackerlib.formatter.PhoneNumberFormatter;
import br.com.alritor.trackerlib.parser.DefaultMessageParser;
import br.com.alritor.trackerlib.parser.ParseResult;
import br.com.alritor.trackerlib.parser.ParserPool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Receive SMS message intent
 * 
 */
public class MessageReceiver extends BroadcastReceiver {
	private static final String TAG = "Message Receiver";
	/**
	 * Preference key holding the epoch millis of the last size check. When it is absent it reads
	 * as 0, so the first check always runs.
	 */
	private static final String LAST_DB_SIZE_CHECK_DATE_LONG = "LAST_DB_SIZE_CHECK_DATE_LONG";
	private static boolean initialized;
	private static Executor threadPool;

	// lazily create a shared cached thread pool
	private static synchronized Executor getThreadPool() {
		if (threadPool == null) {
			threadPool = Executors.newCachedThreadPool();
		}

		return threadPool;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Object[] messages = (Object[]) bundle.get("pdus");
		// Only the first PDU is decoded, so a message split across several PDUs is matched and
		// parsed from its first part alone.
		SmsMessage message = SmsMessage.createFromPdu((byte[]) messages[0]);
		final String messageText = message.getMessageBody();

		if (messageText.contains("MSG:") || messageText.contains("MENSAGEM:")) {
			// cancel broadcast, message belongs to application
			abortBroadcast();

			// Unsynchronized fast path; initialize() re-checks the flag under its lock so the XML
			// is loaded once.
			if (!initialized) {
				// initialize message parser
				initialize(context);
			}

			getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					// parse message
					try {
						ParseResult parseResult = ParserPool.parseMessage(messageText);
						String rawPhoneNumber = message.getOriginatingAddress();
						String originatingPhoneNumber = PhoneNumberFormatter.toTrackerFormat(rawPhoneNumber);
						Log.i(TAG, String.format("Parsed [%s] from [%s]\r\n%s", parseResult.getResponse(), originatingPhoneNumber, messageText));
						CommandManager.receiveResponse(messageText, originatingPhoneNumber, parseResult);
					} catch (Exception ex) {
						Log.e(TAG, String.format("Error onReceive() [%s]", messageText), ex);
					}
					// Reached even when parsing or dispatch throws, since the catch above swallows
					// the error.
					runDataCollector(context);
				}
			});
		}
	}

	private synchronized void runDataCollector(Context context){
		try {
			if (shouldCleanUpDatabase(context)) {
				Log.i(TAG, "cleanUpOldData()");
				DataCollector.cleanUpOldData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean shouldCleanUpDatabase(Context context) {
		boolean shouldHandle = true;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			long lastCheckDateInMillis = prefs.getLong(LAST_DB_SIZE_CHECK_DATE_LONG, 0);
			Date dtNow = new Date();
			if ((dtNow.getTime() - lastCheckDateInMillis) > DateFormatter.DAY_MILLIS) {
				long dbBytes = DB.getCurrentSize();
				long availableSpace = this.getAvailableSpace();

				SharedPreferences.Editor editor = prefs.edit();
				// Saved before the ratio is evaluated, so whatever the result, the next size check
				// waits another day.
				editor.putLong(LAST_DB_SIZE_CHECK_DATE_LONG, dtNow.getTime());
				editor.commit();
				// Example: a 300 MB database over 1000 MB free gives 0.3, which is compared with
				// DB.DB_MAX_OCCUPATION; zero free space gives Infinity, so cleanup runs.
				shouldHandle = (((double) dbBytes / (double) availableSpace) > DB.DB_MAX_OCCUPATION); //20% do espaço em disco
			} else shouldHandle = false;
		} catch (Exception e) {
			// An exception leaves shouldHandle at its initial true, so a failing check triggers
			// cleanup.
			e.printStackTrace();
		}
		return shouldHandle;
	}

	public long getAvailableSpace() {
		StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		// The cast widens before multiplying, so large block counts do not overflow int.
		return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
	}

	private static synchronized void initialize(Context context) {
		if (!initialized) {
			// Set before loading, so an XML failure is logged once and never retried in this
			// process.
			initialized = true;

			try {
				// get all message types from XML file
				List<MessageType> messages = new ArrayList<MessageType>();
				InputStream is = context.getResources().openRawResource(R.raw.messages_latest);
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				Document document;
				try {
					document = documentBuilder.parse(is, "UTF-8");
				} finally {
					is.close();
				}
				Element documentElement = document.getDocumentElement();
				NodeList items = documentElement.getElementsByTagName("message");

				for(int i = 0; i < items.getLength(); i++){
					Element message = (Element)items.item(i);
					messages.add(new MessageType(message.getAttribute("id"), message.getTextContent()));
				}

				// initialize default parser
				DefaultMessageParser.getInstance().pump(messages);
			} catch (Exception ex) {

				Log.e(TAG, "Error parsing XML: " + ex.getMessage());
			}
		}
	}
}
