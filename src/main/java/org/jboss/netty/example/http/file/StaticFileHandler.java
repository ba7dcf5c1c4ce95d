/*
 * Serves files below HttpStaticFileServer.rootPath over HTTP on a Netty channel and hands
 * /cgi-bin/ files to a FileWorker running on its own thread. messageReceived accepts either an
 * HttpRequest or an HttpChunk. Chunks go to a ChunkCollector that is stored both as the channel
 * attachment and in worker.collector. A request URI is split by splitQuery and mapped to a file by
 * sanitizePath. A non-cgi GET is then answered with a 304, with one header write plus a
 * DefaultFileRegion, or with a header write followed by a FileTransfer. channelInterestChanged
 * restarts the transfer and the worker when the channel becomes writable again, and channelClosed
 * cancels both once. The static helpers send error, redirect and raw HTML responses, and each of
 * these closes the connection.
 */
package org.jboss.netty.example.http.file;

import static org.jboss.netty.handler.codec.http.HttpHeaders.isKeepAlive;
import static org.jboss.netty.handler.codec.http.HttpHeaders.setContentLength;
import static org.jboss.netty.handler.codec.http.HttpHeaders.setKeepAlive;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.CACHE_CONTROL;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.CONTENT_RANGE;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.CONTENT_TYPE;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.DATE;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.ETAG;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.EXPIRES;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.LAST_MODIFIED;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.PRAGMA;
import static org.jboss.netty.handler.codec.http.HttpMethod.GET;
import static org.jboss.netty.handler.codec.http.HttpMethod.POST;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.FORBIDDEN;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.INTERNAL_SERVER_ERROR;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.METHOD_NOT_ALLOWED;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.NOT_MODIFIED;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.OK;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.PARTIAL_CONTENT;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;
import org.jboss.netty.util.internal.StringUtil;

/**
 * Upstream handler whose instance fields hold the transfer, worker and flag state for the channel
 * it serves; the handler passes itself to FileTransfer and FileWorker.
 */
public final class StaticFileHandler extends SimpleChannelUpstreamHandler {
	/**
	 * Starts with no transfer and no worker, the channel assumed writable, and the closed and
	 * exception flags cleared.
	 */
	public StaticFileHandler() {
		super();
		lock = new Object();
		writable = true;
		closed = false;
		transfer = null;
		exceptionHandled = false;
		worker = null;
	}

	/**
	 * Monitor used only by channelInterestChanged when it flips the writable field.
	 */
	private Object lock;
	/**
	 * Last writability this handler saw; channelInterestChanged acts only when the channel's
	 * current writability differs from it.
	 */
	private volatile boolean writable;
	/**
	 * Set once, under the channel monitor, so the cleanup in channelClosed runs a single time even
	 * when both disconnect and close events arrive.
	 */
	public volatile boolean closed;
	/**
	 * The one tracked large or ranged send; a new one cancels the previous one, and channelClosed
	 * cancels it and sets this to null.
	 */
	public FileTransfer transfer;
	/**
	 * Static, so ids from nextId are shared by all handler instances.
	 */
	private static int counter = 0;
	/**
	 * Matches a single range only: "bytes=100-199" gives groups 100 and 199, and "bytes=100-"
	 * leaves group 2 null; multi-range and suffix forms such as "bytes=-500" do not match, so the
	 * whole file is sent.
	 */
	private static final Pattern rangePattern = Pattern.compile("bytes=(\\d+)\\-(\\d+)?");
	/**
	 * Makes exceptionCaught answer only the first exception on this handler.
	 */
	private volatile boolean exceptionHandled;
	/**
	 * Worker for the current cgi request; its collector receives the request body chunks.
	 */
	public FileWorker worker;

	@Override
	public final void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws IOException, ParseException {
		HttpRequest request;
		Object message = e.getMessage();
		if (message instanceof HttpRequest) {
			request = (HttpRequest) message;
		} else if (message instanceof HttpChunk) {
			// Chunks of a request body are handed to the worker's collector attached to the channel.
			Channel c = ctx.getChannel();
			// The attachment is read once here; it is null before the first chunk, a
			// ChunkCollector after one, or an HttpRequest set elsewhere, and each case is handled
			// below.
			Object attachment = c.getAttachment();

			if (attachment == null) {
				synchronized (c) {
					if (attachment == null) {
						if (c.isOpen()) {
							ChunkCollector collector = null;
							// Without a worker there is nowhere to deliver the body, so the chunk
							// is dropped.
							if (worker == null) {
								return;
							} else if (worker.collector == null) {
								collector = new ChunkCollector(c);
								worker.collector = collector;
							} else {
								collector = worker.collector;
							}

							attachment = collector;
							c.setAttachment(collector);
						} else {
							// The channel is no longer open; the attachment stays null, so the
							// check below returns without collecting.
							if (c.isConnected()) {
								try {
									c.close();
								} catch (Exception ex) {
								}
							}
						}
					}
				}
			}
			if (attachment == null) {
				return;
			} else if (attachment instanceof ChunkCollector) {
				ChunkCollector collector = (ChunkCollector) attachment;
				HttpChunk chunk = (HttpChunk) message;
				collector.collect(chunk);
				return;
			} else if (attachment instanceof HttpRequest) {
				// The attachment is read again under the channel monitor. Replacing the request
				// with a collector sends later chunks down the ChunkCollector branch.
				synchronized (c) {
					attachment = c.getAttachment();
					if (attachment instanceof HttpRequest) {
						ChunkCollector collector = new ChunkCollector(c);
						// With no worker, a fresh collector that is linked to no worker still
						// takes the chunk and becomes the attachment.
						if (worker == null || worker.collector == null) {
							if (worker == null) {
							} else {
								worker.collector = collector;
							}
						} else {
							collector = worker.collector;
						}

						HttpChunk chunk = (HttpChunk) message;
						collector.collect(chunk);
						c.setAttachment(collector);
					} else if (attachment instanceof ChunkCollector) {
						ChunkCollector collector = (ChunkCollector) attachment;
						HttpChunk chunk = (HttpChunk) message;
						collector.collect(chunk);
					}
					return;
				}
			} else {
				return;
			}
		} else {
			// Any message that is neither a request nor a chunk gets a 403, and sendError closes
			// the connection.
			sendError(ctx, FORBIDDEN, "");
			return;
		}
		String uri = request.getUri();
		// This split is taken before any prefix is stripped, so the original query or fragment can
		// be appended when URIs are rebuilt below.
		final String[] pathAndQuery = splitQuery(uri);

		boolean remote = false;

		// A "/~-" or "/~~" prefix is stripped from the request URI.
		if (!(uri.startsWith("/~") == false || uri.length() <= 2 || !(uri.charAt(2) == '-' || uri.charAt(2) == '~'))) {
			// When set, the directory redirect below uses an absolute Location instead of a
			// "./"-relative one.
			remote = true;
			// Drops the first segment: "/~-x/a/b?q=1" finds the slash at index 4 and becomes
			// "/a/b?q=1"; with no later slash the URI becomes "/" and the saved query is appended
			// again.
			int p = uri.indexOf("/", 3);
			if (p >= 0) {
				uri = uri.substring(p);
				request.setUri(uri);
			} else {
				uri = "/";
				request.setUri(uri + pathAndQuery[1]);
			}
		}

		final String[] splitPath = splitQuery(uri);
		final String path = splitPath[0];

		// sanitizePath returns an empty string for rejected paths. The replacements collapse
		// doubled separators, for example the "root//a" produced by the root prefix becomes
		// "root/a".
		String filePath = sanitizePath(path);
		filePath = filePath.replace("\\\\", "\\").replace("//", "/");
		// An empty path means the path was rejected or could not be decoded; both cases, like
		// "/undefined" paths, get 403.
		if (filePath.length() <= 0 || path.startsWith("/undefined")) {
			sendError(ctx, FORBIDDEN, "");
			return;
		}

		File file = new File(filePath);
		// Hidden files are reported exactly like missing ones. The digit that starts each
		// not-found message identifies the check that failed.
		if (file.isHidden() || !file.exists()) {
			sendError(ctx, NOT_FOUND, ("1 " + request.getUri()));
			return;
		}

		// Decided from the path after the prefix is stripped, so "/~-x/cgi-bin/..." counts as cgi.
		final boolean cgi = path.startsWith("/cgi-bin/");

		if (request.getMethod() == GET && cgi == false) {
			if (!file.isFile()) {
				// A directory without a trailing slash is redirected and the connection closed:
				// "/docs?x=1" redirects to "./docs/?x=1", or to "/docs/?x=1" when remote is set.
				if (!pathAndQuery[0].endsWith("/")) {
					HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.MOVED_PERMANENTLY);
					response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html");

					String newPath = (remote ? "" : ".") + pathAndQuery[0] + "/" + pathAndQuery[1];
					response.headers().set(HttpHeaders.Names.LOCATION, newPath);
					setKeepAlive(response, false);
					String content = "<html><head><meta http-equiv=\"refresh\" content=\"0; URL=" + escapeHtml(newPath) + "\"><title>301 Moved Temporarily</title></head><body><h1>Moved Temporarily</h1></body></html>";

					setContentLength(response, content.getBytes(CharsetUtil.UTF_8).length);
					response.setContent(ChannelBuffers.copiedBuffer(content, CharsetUtil.UTF_8));

					Channel channel = e.getChannel();
					if (channel.isOpen()) {
						channel.write(response).addListener(ChannelFutureListener.CLOSE);
					} else {
						if (channel.isConnected()) {
							channel.close();
						}
					}
					return;
				}

				// Index files are tried in the order default.htm, index.html, index.htm. The
				// request URI is rewritten to the chosen file so that later messages name it.
				if ((new File(filePath + "default.htm")).exists()) {
					filePath += "default.htm";
					request.setUri(pathAndQuery[0] + "default.htm" + pathAndQuery[1]);
				} else if ((new File(filePath + "index.html")).exists()) {
					filePath += "index.html";
					request.setUri(pathAndQuery[0] + "index.html" + pathAndQuery[1]);
				} else if ((new File(filePath + "index.htm")).exists()) {
					filePath += "index.htm";
					request.setUri(pathAndQuery[0] + "index.htm" + pathAndQuery[1]);
				} else {
					sendError(ctx, NOT_FOUND, ("3 " + request.getUri()));
					return;
				}
				file = new File(filePath);
			}

			String ifModifiedSince = request.headers().get("If-Modified-Since");

			if (ifModifiedSince != null && ifModifiedSince.length() != 0) {
				// parse with a ParsePosition returns null instead of throwing on a bad date, so an
				// unparsable header falls through to a full response.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				Date ifModifiedSinceDate = dateFormatter.parse(ifModifiedSince, new ParsePosition(0));
				// Compares whole seconds because HTTP dates carry no milliseconds: a modification
				// time of 1000999 ms and a header of 1000000 ms both give 1000, so 304 is sent.
				if (ifModifiedSinceDate != null && (ifModifiedSinceDate.getTime() / 1000) == (file.lastModified() / 1000)) {
					DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, NOT_MODIFIED);

					// The 304 carries only a Date header in GMT and no body.
					SimpleDateFormat gmtFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
					gmtFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

					Calendar now = new GregorianCalendar();
					response.headers().set(DATE, gmtFormatter.format(now.getTime()));

					// Without keep-alive the channel closes after the 304 is written; with
					// keep-alive it stays open for the next request.
					final boolean keepAlive = isKeepAlive(request);
					if (!keepAlive) {
						try {
							if (ctx.getChannel().isOpen()) {
								ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
							} else {
								if (ctx.getChannel().isConnected()) {
									try {
										ctx.getChannel().close();
									} catch (Exception ex) {
									}
								}
							}
						} catch (Exception ex) {
							try {
								if (ctx.getChannel().isConnected()) {
									ctx.getChannel().close();
								}
							} catch (Exception ex2) {
							}
						}
					} else {
						try {
							if (ctx.getChannel().isOpen()) {
								ctx.getChannel().write(response);
							} else {
								if (ctx.getChannel().isConnected()) {
									try {
										ctx.getChannel().close();
									} catch (Exception ex) {
									}
								}
							}
						} catch (Exception ex) {
							try {
								if (ctx.getChannel().isConnected()) {
									ctx.getChannel().close();
								}
							} catch (Exception ex2) {
							}
						}
					}
					return;
				}
			}

			// A file that cannot be opened for reading is reported as not found.
			RandomAccessFile raf;
			try {
				raf = new RandomAccessFile(file, "r");
			} catch (FileNotFoundException fnfe) {
				sendError(ctx, NOT_FOUND, ("4 " + request.getUri()));
				return;
			}
			long fileLength = raf.length();

			if (fileLength < 0) {
				sendError(ctx, NOT_FOUND, ("5 " + request.getUri()));
				try {
					raf.close();
				} catch (Exception ex2) {
				}
				return;
			}

			// Only a well-formed single range that ends inside the file is honoured; every other
			// Range value falls back to the whole file with 200.
			ByteRange range = null;
			String rangeHeader = request.headers().get("Range");
			if (rangeHeader == null || rangeHeader.length() <= 0) {
				range = null;
			} else {
				Matcher matcher = rangePattern.matcher(rangeHeader);
				if (!matcher.matches()) {
					range = null;
				} else {
					ByteRange br = new ByteRange();

					br.start = Long.parseLong(matcher.group(1));
					if (matcher.group(2) != null && matcher.group(2).length() > 0) {
						br.end = Long.parseLong(matcher.group(2));
					} else {
						// An open-ended range runs to the last byte: a 1000-byte file with
						// "bytes=500-" gives 500..999.
						br.end = fileLength - 1;
					}

					// Reversed or overshooting ranges are ignored rather than refused, so the
					// client receives the full file.
					if (br.end < br.start) {
						range = null;
					} else if (br.end >= fileLength) {
						range = null;
					} else {
						range = br;
					}
				}
			}

			final Channel chan = e.getChannel();
			if (chan.isOpen()) {
				// Files up to this size are sent in one piece, larger ones through a transfer.
				long singleWriteLimit = 512 * 1024;
				// Page, script and style files get four times the limit, 2 MiB instead of 512 KiB.
				if (filePath.endsWith(".html") || filePath.endsWith(".htm") || filePath.endsWith(".js") || filePath.endsWith(".css")) {
					singleWriteLimit *= 4; // 2048 * 1024;
				}

				// Small files without a range are sent as a 200 header followed by a zero-copy
				// region of the whole file. RegionCleanupListener is attached to the region's
				// write future.
				if (fileLength <= singleWriteLimit && range == null) {
					chan.write(createFileResponse(true, range, fileLength, file));

					final DefaultFileRegion region = new DefaultFileRegion(raf.getChannel(), 0, fileLength, true);
					ChannelFuture writeFuture = chan.write(region);

					writeFuture.addListener(new RegionCleanupListener(region));

					// With keep-alive the channel stays open and the handler waits for the next
					// request.
					if (isKeepAlive(request)) {
						return;
					}
					// Otherwise the close waits for the region write to finish, so the body is not
					// cut off.
					if (chan.isOpen()) {
						if (writeFuture != null) {
							writeFuture.addListener(ChannelFutureListener.CLOSE);
						} else {
							try {
								chan.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
							} catch (Exception ex) {
								try {
									if (chan.isConnected()) {
										chan.close();
									}
								} catch (Exception ex2) {
								}
							}
						}
					} else {
						if (chan.isConnected()) {
							try {
								chan.close();
							} catch (Exception ex) {
							}
						}
					}
				} else {
					// Only one transfer is tracked, so the earlier one is cancelled before it is
					// replaced. The headers go out first, and FileTransfer receives their write
					// future, the range, the open file and this handler.
					if (this.transfer != null) {
						this.transfer.cancel();
					}
					ChannelFuture writeFuture = chan.write(createFileResponse(false, range, fileLength, file));
					this.transfer = new FileTransfer(request, writeFuture, range, fileLength, this, raf, ctx);
				}
			} else {
				// The channel closed before sending started, so the file handle is released here.
				try {
					raf.close();
				} catch (Exception ex) {
				}
				if (chan.isConnected()) {
					chan.close();
				}
			}
			return;
		}

		// Reached for every non-GET request and for every cgi request; the target must be a
		// regular file.
		if (!file.isFile()) {
			sendError(ctx, NOT_FOUND, ("2 " + request.getUri()));
			return;
		}

		// Non-cgi files are served only to GET, so any other method gets 405.
		if (cgi == false) {
			sendError(ctx, METHOD_NOT_ALLOWED, "");
			return;
		}
		if (!(request.getMethod() == GET || request.getMethod() == POST)) {
			sendError(ctx, METHOD_NOT_ALLOWED, "");
			return;
		}

		// Each cgi request gets a FileWorker on a new thread, so messageReceived returns without
		// waiting for it.
		FileWorker worker = new FileWorker(ctx, e, request, this, file, filePath);

		Thread t = new Thread(worker);
		t.start();
	}

	/**
	 * Builds the headers only; the body is written separately. The ETag is the hex hashCode of
	 * absolute path, modification time and length, so it changes when the file is modified or
	 * resized.
	 */
	private static HttpResponse createFileResponse(final boolean singleWrite, final ByteRange range, final long fileLength, final File file) {
		String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());

		HttpResponse response = null;
		// A single write always means 200 with the full length. A transfer with a range means 206:
		// range 100..199 of 1000 bytes gives Content-Length 100 and "bytes 100-199/1000".
		if ((range == null) || singleWrite) {
			response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, OK);
			setContentLength(response, fileLength);
		} else {
			response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, PARTIAL_CONTENT);
			setContentLength(response, range.end - range.start + 1);
			response.headers().set(CONTENT_RANGE, "bytes " + range.start + "-" + range.end + "/" + fileLength);
		}

		// Accept-Ranges is advertised only on responses whose body goes through a FileTransfer.
		if (!singleWrite) {
			response.headers().set(HttpHeaders.Names.ACCEPT_RANGES, "bytes");
		}

		response.headers().set(ETAG, etag);

		// The MIME type is chosen from the lower-cased extension; the first match wins, and an
		// unknown extension gets application/octet-stream.
		String lowerPath = file.getPath().toLowerCase();
		String mime;

		if (lowerPath.endsWith(".html") || lowerPath.endsWith(".htm")) {
			mime = "text/html; charset=UTF-8";
		} else if (lowerPath.endsWith(".js")) {
			mime = "text/javascript";
		} else if (lowerPath.endsWith(".css")) {
			mime = "text/css";
		} else if (lowerPath.endsWith(".pdf")) {
			mime = "application/pdf";
		} else if (lowerPath.endsWith(".jar")) {
			mime = "application/java-archive";
		} else if (lowerPath.endsWith(".png")) {
			mime = "image/png";
		} else if (lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg")) {
			mime = "image/jpeg";
		} else if (lowerPath.endsWith(".ico")) {
			mime = "image/x-icon";
		} else if (lowerPath.endsWith(".swf")) {
			mime = "application/x-shockwave-flash";
		} else if (lowerPath.endsWith(".jnlp")) {
			mime = "application/x-java-jnlp-file";
		} else if (lowerPath.endsWith(".doc")) {
			mime = "application/msword";
		} else if (lowerPath.endsWith(".zip")) {
			mime = "application/zip";
		} else if (lowerPath.endsWith(".aiff")) {
			mime = "audio/aiff";
		} else if (lowerPath.endsWith(".midi")) {
			mime = "audio/midi";
		} else if (lowerPath.endsWith(".mp3")) {
			mime = "audio/mpeg3";
		} else if (lowerPath.endsWith(".wav")) {
			mime = "audio/x-wav";
		} else if (lowerPath.endsWith(".gif")) {
			mime = "image/gif";
		} else if (lowerPath.endsWith(".tiff")) {
			mime = "image/tiff";
		} else if (lowerPath.endsWith(".txt") || lowerPath.endsWith(".asc")) {
			mime = "text/plain; charset=UTF-8";
		} else if (lowerPath.endsWith(".xml")) {
			mime = "text/xml";
		} else if (lowerPath.endsWith(".avi")) {
			mime = "video/avi";
		} else if (lowerPath.endsWith(".mov")) {
			mime = "video/quicktime";
		} else if (lowerPath.endsWith(".mpeg")) {
			mime = "video/mpeg";
		} else if (lowerPath.endsWith(".mp4")) {
			mime = "video/mp4";
		} else if (lowerPath.endsWith(".m3u")) {
			mime = "audio/mpeg-url";
		} else if (lowerPath.endsWith(".ogv")) {
			mime = "video/ogg";
		} else if (lowerPath.endsWith(".ogg")) {
			mime = "application/x-ogg";
		} else if (lowerPath.endsWith(".flv")) {
			mime = "video/x-flv";
		} else {
			mime = "application/octet-stream";
		}

		response.headers().set(CONTENT_TYPE, mime);

		// One GMT formatter serves Date, Expires (now plus 60 seconds) and Last-Modified.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		Calendar time = new GregorianCalendar();
		response.headers().set(DATE, dateFormatter.format(time.getTime()));
		time.add(Calendar.SECOND, 60);
		response.headers().set(EXPIRES, dateFormatter.format(time.getTime()));
		int HTTP_CACHE_SECONDS = 60;
		response.headers().set(CACHE_CONTROL, "no-cache, must-revalidate, private, max-age=" + HTTP_CACHE_SECONDS);
		response.headers().set(PRAGMA, "no-cache");

		response.headers().set(LAST_MODIFIED, dateFormatter.format(new Date(file.lastModified())));

		return response;
	}

	@Override
	public final void channelInterestChanged(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
		boolean wasWritable = this.writable;
		if (ctx.getChannel().isWritable() != wasWritable) {
			boolean writable;
			synchronized (lock) {
				this.writable = !wasWritable;
				writable = this.writable;
			}
			if (writable) {
				if (this.transfer != null) {
					try {
						// Assigning the FileTransfer to a ScheduledTransfer variable means
						// FileTransfer is a ScheduledTransfer subtype.
						ScheduledTransfer current = this.transfer;
						if (current.timer == null) {
							current.resume(0, -1);
						} else {
							if (current.stalled) {
								boolean restart = false;
								synchronized (current.lock) {
									if (current.stalled == true) {
										current.stalled = false;
										restart = true;
									}
								}
								if (restart && current.timer != null) {
									current.reset();
									current.timer.schedule(current.task, 0L, 1L);
								}
							}
						}
					} catch (Exception ex) {
					}
				}

				// The worker is told as well, so a cgi response that is waiting on writability can
				// continue.
				if (worker != null) {
					try {
						worker.notifyWritable();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	@Override
	public final void channelUnbound(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
	}

	@Override
	public final void channelDisconnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
		channelClosed(ctx, e);
	}

	@Override
	public final void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
		boolean wasClosed = this.closed;

		if (wasClosed == false) {
			Channel c = ctx.getChannel();
			synchronized (c) {
				wasClosed = this.closed;
				this.closed = true;
			}
		}

		if (wasClosed) {
			return;
		} else {
			if (this.transfer != null) {
				FileTransfer f = this.transfer;
				this.transfer = null;

				try {
					f.cancel();
				} catch (Exception ex) {
				}
			}

			if (worker != null) {
				FileWorker w = worker;
				worker = null;

				try {
					w.stop();
				} catch (Exception ex) {
				}
			}

			// Also sets the worker field to null again and clears the channel attachment, so no
			// collector outlives the connection.
			resetState(ctx);
			return;
		}
	}

	/**
	 * Leaves an existing header value untouched; only a missing header is set.
	 */
	public static void setHeaderIfAbsent(final HttpResponse response, final String headerName, final String value) {
		if (response.headers().get(headerName) == null) {
			response.headers().set(headerName, value);
		}
		return;
	}

	@Override
	public final void writeComplete(final ChannelHandlerContext ctx, final WriteCompletionEvent e) {
	}

	@Override
	public final void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
		boolean handled = this.exceptionHandled;

		if (handled == false) {
			Channel c = ctx.getChannel();
			synchronized (c) {
				handled = this.exceptionHandled;
				this.exceptionHandled = true;
			}
		}

		if (handled) {
			return;
		}

		Channel ch = e.getChannel();
		Throwable cause = e.getCause();
		if (cause instanceof IOException) {
			return;
		} else if (cause instanceof TooLongFrameException) {
			sendError(ctx, BAD_REQUEST, "");
			return;
		}

		if (ch.isOpen()) {
			// The extra text "5" stops sendError from printing this 500 to standard output.
			sendError(ctx, INTERNAL_SERVER_ERROR, "5");
		}
	}

	/**
	 * "?" takes precedence over "#": "/a?b#c" gives "/a" and "?b#c", and "/a#c" gives "/a" and
	 * "#c". The second part keeps its delimiter, so joining both parts restores the input.
	 */
	private static String[] splitQuery(String uri) {
		int idx = uri.indexOf("?");
		String path;
		String query;
		if (idx >= 0) {
			query = uri.substring(idx);
			path = uri.substring(0, idx);
		} else {
			idx = uri.indexOf("#");
			if (idx >= 0) {
				query = uri.substring(idx);
				path = uri.substring(0, idx);
			} else {
				query = "";
				path = uri;
			}
		}

		return new String[]{path, query};
	}

	/**
	 * Escapes the five characters that are special in HTML text and attributes so that a path can
	 * be placed inside the refresh meta tag.
	 */
	private static String escapeHtml(final String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Percent-decodes (URLDecoder also turns '+' into a space) and then drops the query or
	 * fragment. It returns an empty string only if neither UTF-8 nor ISO-8859-1 is supported, and
	 * URLDecoder throws IllegalArgumentException on a malformed escape.
	 */
	public static String decodePath(final String uriIn) {
		String uri = uriIn;
		{
			try {
				uri = URLDecoder.decode(uri, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				try {
					uri = URLDecoder.decode(uriIn, "ISO-8859-1");
				} catch (UnsupportedEncodingException e2) {
					return "";
				}
			}
		}

		String[] pathAndQuery = splitQuery(uri);
		return pathAndQuery[0];
	}

	private static String sanitizePath(final String uriIn) {
		String uri = uriIn;
		{
			try {
				// '+' is swapped for '>' around decoding so that a literal plus stays a plus:
				// "/a+b%20c" becomes "/a>b%20c", then "/a>b c", then "/a+b c".
				uri = uri.replace('+', '>');
				uri = URLDecoder.decode(uri, "UTF-8");
				uri = uri.replace('>', '+');
			} catch (UnsupportedEncodingException e1) {
				try {
					uri = URLDecoder.decode(uriIn, "ISO-8859-1");
				} catch (UnsupportedEncodingException e2) {
					return "";
				}
			}
		}

		uri = splitQuery(uri)[0];


		// Separators are converted first, so that the dot checks below work on the platform
		// separator.
		uri = uri.replace('/', File.separatorChar);

		// Rejects any segment that starts or ends with a dot: "/../x", "/.hidden" and "/a./b" all
		// give an empty string, which the caller answers with 403.
		if (uri.contains(File.separator + '.') || uri.contains('.' + File.separator) || uri.startsWith(".") || uri.endsWith("."))
			return "";

		// The URI normally begins with a separator, so the result contains a doubled separator
		// that messageReceived collapses.
		return HttpStaticFileServer.rootPath + File.separator + uri;
	}

	/**
	 * A message containing "1 /w0" (a missing or hidden file requested as "/w0...") is answered by
	 * closing the channel with no response. Other errors get a plain-text body and close after the
	 * write.
	 */
	private static void sendError(final ChannelHandlerContext ctx, final HttpResponseStatus status, final String extra) {
		if (extra.indexOf("1 /w0") >= 0) {
			if (ctx.getChannel().isOpen()) {
				ctx.getChannel().close();
			}
			return;
		}

		// Only 500s carrying a message other than "5" are printed to standard output.
		if (HttpResponseStatus.INTERNAL_SERVER_ERROR == status && !extra.equals("5")) {
			System.out.println(status + " " + extra);
		}

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");

		response.setContent(ChannelBuffers.copiedBuffer("Failure: " + status + "\r\n" + extra, CharsetUtil.UTF_8));

		try {
			if (ctx.getChannel().isOpen()) {
				ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
			} else {
				if (ctx.getChannel().isConnected()) {
					try {
						ctx.getChannel().close();
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
			try {
				if (ctx.getChannel().isConnected()) {
					ctx.getChannel().close();
				}
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * Writing an empty buffer and closing on its completion lets writes already queued go out
	 * first; a direct close is the fallback if that write throws.
	 */
	public static void closeGracefully(final Channel channel) {
		if (channel.isOpen()) {
			try {
				channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
				return;
			} catch (Exception ex) {
			}

			try {
				if (channel.isConnected()) {
					channel.close();
				}
				return;
			} catch (Exception ex) {
			}
		} else {
			if (channel.isConnected()) {
				try {
					channel.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Synchronized on the class, so concurrent callers get distinct values starting at 0; the int
	 * wraps to negative after Integer.MAX_VALUE.
	 */
	public static synchronized int nextId() {
		return counter++;
	}

	/**
	 * Sets the worker field to null and clears the channel attachment, so later chunks find no
	 * collector; errors while clearing are ignored.
	 */
	public final void resetState(ChannelHandlerContext ctx) {
		this.worker = null;
		if (ctx != null) {
			try {
				ctx.getChannel().setAttachment(null);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Sends a 301 as hand-built bytes and closes after the write. The location is escaped inside
	 * the HTML body but used as-is in the Location header.
	 */
	public static void sendRedirect(final ChannelHandlerContext ctx, final String location) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.MOVED_PERMANENTLY);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html");
		response.headers().set(HttpHeaders.Names.LOCATION, location);

		setKeepAlive(response, false);

		String content = "<html><head><meta http-equiv=\"refresh\" content=\"0; URL=" + escapeHtml(location) + "\"><title>301 Moved Temporarily</title></head><body><h1>Moved Temporarily</h1></body></html>";

		setContentLength(response, content.getBytes(CharsetUtil.UTF_8).length);
		response.setContent(ChannelBuffers.copiedBuffer(content, CharsetUtil.UTF_8));

		// Serialize the status line and headers (toString starts with a line naming the object) followed by the body.
		String head = response.toString().replace(StringUtil.NEWLINE, "\r\n");

		// The text before the first CRLF is the object description, not the status line, so it is
		// cut off.
		int descriptionEnd = head.indexOf("\r\n");

		if (descriptionEnd >= 0) {
			head = head.substring(descriptionEnd + 2);
		}
		// Headers must end with an empty line; these two checks make sure the text ends in exactly
		// one CRLF CRLF.
		if (!head.endsWith("\r\n")) {
			head += "\r\n";
		}

		if (!head.endsWith("\r\n\r\n")) {
			head += "\r\n";
		}

		byte[] bytes = null;

		try {
			bytes = head.getBytes("UTF-8");
		} catch (Exception ex) {
		}

		try {
			// Copies readableBytes bytes from the start of the content buffer's backing array
			// behind the header bytes; any failure leaves only the header bytes to send.
			byte[] body = response.getContent().array();
			int len = response.getContent().readableBytes();
			if (len > 0) {
				byte[] joined = new byte[bytes.length + len];
				System.arraycopy(bytes, 0, joined, 0, bytes.length);
				System.arraycopy(body, 0, joined, bytes.length, len);
				bytes = joined;
			}
		} catch (Exception ex) {
		}

		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);

		Channel channel = ctx.getChannel();
		if (channel.isOpen()) {
			channel.write(buffer).addListener(ChannelFutureListener.CLOSE);
		} else {
			if (channel.isConnected()) {
				channel.close();
			}
		}
	}

	/**
	 * Sends a 500 page naming host:port, with the host escaped, then closes. A non-null writeLock
	 * serialises this write with other writers that synchronise on the same object.
	 */
	public static void sendServerUnavailable(final Object writeLock, Channel channel, final String host, final int port) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html");

		setKeepAlive(response, false);

		String content = "<html><head><title>SERVER NOT AVAILABLE</title></head><body><h1>TARGET SERVER NOT AVAILABLE<br />&nbsp;&nbsp;&nbsp;" + escapeHtml(String.valueOf(host)) + ":" + port + "</h1></body></html>";

		setContentLength(response, content.getBytes(CharsetUtil.UTF_8).length);
		response.setContent(ChannelBuffers.copiedBuffer(content, CharsetUtil.UTF_8));

		String head = response.toString().replace(StringUtil.NEWLINE, "\r\n");

		int descriptionEnd = head.indexOf("\r\n");

		if (descriptionEnd >= 0) {
			head = head.substring(descriptionEnd + 2);
		}
		if (!head.endsWith("\r\n")) {
			head += "\r\n";
		}
		if (!head.endsWith("\r\n\r\n")) {
			head += "\r\n";
		}

		byte[] bytes = null;

		try {
			bytes = head.getBytes("UTF-8");
		} catch (Exception ex) {
		}

		try {
			byte[] body = response.getContent().array();
			int len = response.getContent().readableBytes();
			if (len > 0) {
				byte[] joined = new byte[bytes.length + len];
				System.arraycopy(bytes, 0, joined, 0, bytes.length);
				System.arraycopy(body, 0, joined, bytes.length, len);
				bytes = joined;
			}
		} catch (Exception ex) {
		}

		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);

		if (channel.isOpen()) {
			if (writeLock == null) {
				channel.write(buffer).addListener(ChannelFutureListener.CLOSE);
			} else {
				synchronized (writeLock) {
					channel.write(buffer).addListener(ChannelFutureListener.CLOSE);
				}
			}
		} else {
			if (channel.isConnected()) {
				channel.close();
			}
		}
	}

	/**
	 * Sends the caller's HTML unescaped as a 200 with keep-alive off, built the same way as
	 * sendRedirect, then closes the channel.
	 */
	public static void sendHtmlResponse(Channel channel, String content) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, OK);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html");
		setKeepAlive(response, false);

		setContentLength(response, content.getBytes(CharsetUtil.UTF_8).length);
		response.setContent(ChannelBuffers.copiedBuffer(content, CharsetUtil.UTF_8));

		String head = response.toString().replace(StringUtil.NEWLINE, "\r\n");

		int descriptionEnd = head.indexOf("\r\n");

		if (descriptionEnd >= 0) {
			head = head.substring(descriptionEnd + 2);
		}
		if (!head.endsWith("\r\n")) {
			head += "\r\n";
		}
		if (!head.endsWith("\r\n\r\n")) {
			head += "\r\n";
		}

		byte[] bytes = null;

		try {
			bytes = head.getBytes("UTF-8");
		} catch (Exception ex) {
		}

		try {
			byte[] body = response.getContent().array();
			int len = response.getContent().readableBytes();
			if (len > 0) {
				byte[] joined = new byte[bytes.length + len];
				System.arraycopy(bytes, 0, joined, 0, bytes.length);
				System.arraycopy(body, 0, joined, bytes.length, len);
				bytes = joined;
			}
		} catch (Exception ex) {
		}

		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);

		if (channel.isOpen()) {
			channel.write(buffer).addListener(ChannelFutureListener.CLOSE);
		} else {
			if (channel.isConnected()) {
				channel.close();
			}
		}
	}
}
