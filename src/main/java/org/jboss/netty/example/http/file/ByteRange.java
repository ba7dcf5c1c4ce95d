package org.jboss.netty.example.http.file;

final class ByteRange {
	long start;
	long end;
}
