/*
 * Detects and reports crashes. hasForceCloseHappened dumps the AndroidRuntime error log, splits it
 * into blocks that each start at a "FATAL EXCEPTION" line, and keeps the last block that names
 * this package. sendLog and saveLog work on that kept block, so they need hasForceCloseHappened to
 * run first. The usual order is check, mail, then mark as handled. The handled mark lives in the
 * "zozou.net" preferences.
 */
package cc.dallano.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Finds the last force close of this app in the device log (logcat's AndroidRuntime errors),
 * mails it, and remembers it as handled so that it is reported once.
 */
public class LogCollector {
	private static final String HANDLED_KEY = "handledForceClose";

	private final Context context;
	/** The last force close found: its first line, then its whole text. */
	private String forceCloseHead;
	private String forceCloseLog;

	public LogCollector(Context context) {
		this.context = context;
	}

	/** Reads the log; true when it holds a force close of this app that was not handled yet. */
	public boolean hasForceCloseHappened() {
		String packageName = context.getPackageName();
		StringBuilder block = null;
		try {
			// -d dumps the buffer and exits, so readLine reaches the end. The filter passes
			// AndroidRuntime errors and silences everything else.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time", "AndroidRuntime:E", "*:S" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = reader.readLine()) != null;) {
				if (line.contains("FATAL EXCEPTION")) {
					// Settles the block that ended before this one. A later matching block
					// overwrites an earlier one, so the last crash wins.
					keepIfOurs(block, packageName);
					block = new StringBuilder();
				}
				if (block != null) {
					// Lines before the first crash header are dropped because block is still null.
					block.append(line).append('\n');
				}
			}
			reader.close();
		} catch (IOException e) {
			return false;
		}
		// The last block has no following header, so it is settled here.
		keepIfOurs(block, packageName);
		// With -v time the first line carries a timestamp, so two crashes have different heads. A
		// head equal to the stored one was already handled.
		return forceCloseHead != null && !forceCloseHead.equals(prefs().getString(HANDLED_KEY, ""));
	}

	/** Opens a mail to the given address with the body followed by the force close's log. */
	public void sendLog(String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body + "\n\n" + forceCloseLog);
		context.startActivity(intent);
	}

	/** Marks the force close found as handled. */
	public void saveLog() {
		if (forceCloseHead != null) {
			// commit writes synchronously. Once stored, the same crash no longer counts in
			// hasForceCloseHappened.
			prefs().edit().putString(HANDLED_KEY, forceCloseHead).commit();
		}
	}

	private void keepIfOurs(StringBuilder block, String packageName) {
		if (block != null && block.indexOf(packageName) >= 0) {
			forceCloseLog = block.toString();
			// Every block line ends with '\n', so indexOf always finds one.
			forceCloseHead = forceCloseLog.substring(0, forceCloseLog.indexOf('\n'));
		}
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("zozou.net", Context.MODE_PRIVATE);
	}
}
