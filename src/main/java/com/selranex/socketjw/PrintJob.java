package com.selranex.socketjw;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.example.http.file.HttpStaticFileServer;

import com.selranex.socketjw.base64.Base64;

// one per print folder <printServer>/prints/<window>/, shared by the sessions of that folder: each new file
// in it is offered to their pages once (W.NewPrintFile), and deleted after delivery when a session asked (-D yes)
public final class PrintJob implements Runnable {
	// session hash (-H) -> its download folder <logname>_<window> under user.dir/downloads
	public static Map<String, String> folders = new ConcurrentHashMap<String, String>();
	private String printServer;
	private String windowName;
	private String logname;
	private Map<ClientSession, Boolean> sessions = new ConcurrentHashMap<ClientSession, Boolean>();
	private volatile boolean running = true;

	public PrintJob(String printServer, ClientSession session, String windowName, boolean deleteAfter, String logname) {
		this.printServer = printServer;
		this.windowName = windowName;
		this.logname = logname;
		addSession(session, deleteAfter);
	}

	public final void addSession(ClientSession session, boolean deleteAfter) {
		sessions.put(session, deleteAfter);
	}

	public final void removeSession(ClientSession session) {
		// under the lock that SessionTask holds to find or create the job of a folder
		synchronized (BrowserCommandHandler.printJobs) {
			sessions.remove(session);
			if (sessions.isEmpty()) {
				running = false;
				BrowserCommandHandler.printJobs.remove(printServer + "/prints/" + windowName + "/", this);
			}
		}
	}

	// the print folder when the printing server is this gateway's web server, else null
	final File getFolder() {
		try {
			URL url = new URL(printServer);
			String host = url.getHost();
			boolean local = host.equals("localhost") || host.startsWith("127.") || host.equals(NSIOServer.mainHost) || host.equals(NSIOServer.httpHost);
			if (!local || (url.getPort() < 0 ? url.getDefaultPort() : url.getPort()) != NSIOServer.httpPort)
				return null;
		} catch (Exception e) {
			return null;
		}
		String root = HttpStaticFileServer.rootPath != null ? HttpStaticFileServer.rootPath : System.getProperty("user.dir");
		return new File(root + File.separator + "prints" + File.separator + windowName);
	}

	// sends the file to every connected page of the folder; true if one got it
	private boolean offer(File file) {
		String script;
		try {
			script = "W.NewPrintFile(\"" + Base64.encode(file.getName().getBytes("UTF-8")) + "\",\"" + Base64.encode(Files.readAllBytes(file.toPath())) + "\");";
		} catch (Exception e) {
			return false;
		}
		boolean sent = false;
		for (ClientSession session : sessions.keySet()) {
			if (session.isConnected()) {
				session.sendScript(script, false);
				sent = true;
			}
		}
		return sent;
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
		File folder = getFolder();
		if (folder == null) {
			System.out.println("Printing server " + printServer + " is not this web server, its prints are not watched");
			return;
		}
		ensureDirectory(folder.getPath());
		System.out.println("Print job for " + logname + " watches " + folder);
		// name -> length:time, of the files offered (or there before) and of those still being written
		Map<String, String> offered = new HashMap<String, String>(), growing = new HashMap<String, String>();
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			offered.put(files[i].getName(), files[i].length() + ":" + files[i].lastModified());
		while (running) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {}
			files = folder.listFiles();
			for (int i = 0; running && files != null && i < files.length; i++) {
				File file = files[i];
				String name = file.getName(), stamp = file.length() + ":" + file.lastModified();
				if (!file.isFile() || name.startsWith(".") || stamp.equals(offered.get(name)))
					continue;
				// offered once its length and time stayed the same for a second
				if (!stamp.equals(growing.put(name, stamp)) || !offer(file))
					continue;
				growing.remove(name);
				System.out.println("Print file offered: " + file);
				if (sessions.containsValue(Boolean.TRUE) && file.delete())
					offered.remove(name);
				else
					offered.put(name, stamp);
			}
		}
	}
}
