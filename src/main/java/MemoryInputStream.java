/*
 * A ServletInputStream that replays a request body from a byte array or a file. Every read, mark,
 * reset and close call goes to the stream in is. FakeHttpServletRequest creates a new one for each
 * getInputStream call, so each reader starts at the first byte.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class MemoryInputStream extends ServletInputStream {
	byte[] buf=null;
	ByteArrayInputStream bais = null;
	FileInputStream fis = null;
	InputStream is = null;

	public MemoryInputStream(byte[] buf) {
		this.buf = buf;
		bais = new ByteArrayInputStream(buf);
		is = bais;
	}

	public MemoryInputStream(File file) throws FileNotFoundException {
		try {
			fis = new FileInputStream(file);
			is = fis;
		} catch (FileNotFoundException fnfe) {
			// Rethrows with a fixed "Not Found" message, so the file path is not included.
			throw new FileNotFoundException("Not Found");
		}
	}

	public void close() throws IOException {
		is.close();
	}

	public void mark(int i) {
		is.mark(i);
	}

	public void reset() throws IOException {
		is.reset();
	}

	public boolean markSupported() {
		return is.markSupported();
	}

	public int read(byte[] b) throws IOException {
		return is.read(b);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return is.read(b,off,len);
	}

	public int read() throws IOException {
		return is.read();
	}

	/**
	 * Copies single bytes into b from offset until it has copied a '\n' or maxLine bytes. It
	 * returns the count, -1 when the stream is already at its end, and 0 when maxLine is not
	 * positive. Example: "ab\ncd" with maxLine 10 returns 3 and writes "ab\n".
	 */
	public int readLine(byte[] b,int offset,int maxLine) throws IOException{
		int len = 0;
    if(0 < maxLine){
			int br=0;
			while(!(-1 == (br = read()))){
				b[offset++] = (byte) br;
				len++;
				if( br == '\n' ||  len == maxLine){
					break;
				}
			}
			if( len <= 0){
				len = -1;
			}
		}
		return len;
	}

	public boolean isFinished() {
		try {
			// Finished when available() reports no bytes left; an exception, for example after
			// close, also counts as finished.
			return is.available() <= 0;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * The stream never blocks, so it is always ready.
	 */
	public boolean isReady() {
		return true;
	}

	/**
	 * Refused, as a blocking stream outside async mode does.
	 */
	public void setReadListener(ReadListener readListener) {
		throw new IllegalStateException();
	}

}
