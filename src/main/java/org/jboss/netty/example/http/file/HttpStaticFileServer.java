package org.jboss.netty.example.http.file;

public class HttpStaticFileServer {
	public static String rootPath;
}
