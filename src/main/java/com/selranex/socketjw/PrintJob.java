package com.selranex.socketjw;

import java.io.File;

public final class PrintJob implements Runnable {
	private String printServer;
	private String windowName;
	private String logname;

	public PrintJob(String printServer, ClientSession session, String windowName, boolean deleteAfter, String logname) {
		this.printServer = printServer;
		this.windowName = windowName;
		this.logname = logname;
		addSession(session, deleteAfter);
	}

	public final void addSession(ClientSession session, boolean deleteAfter) {
	}

	public final void removeSession(ClientSession session) {
	}

	public static void ensureDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
	}

	public static void deleteRecursive(File file, boolean deleteRoot) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursive(child, true);
		if (deleteRoot)
			file.delete();
	}

	@Override
	public final void run() {
	}
}
