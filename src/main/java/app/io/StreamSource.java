/*
 * A named, closeable input source that opens streams and reports compression and content type.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface StreamSource extends Closeable {
	String getName();

	InputStream openStream() throws IOException;

	boolean isCompressed();

	String contentType();
}
