/*
 * Tests the byte stores behind HNetFile and how HNetFile carries their content. The store tests
 * write through getOutputStream and read back through getInputStream in small chunks, checking
 * overwrite, append mode and the skip count. The HNetFile tests marshal a file and read it into a
 * file-backed or memory-backed receiver, with and without compression. The compression switch is
 * set through TransportContext, so the @After method clears it after each test.
 */
package com.hs.frmwk.hnet.store;

import static org.junit.Assert.*;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileStore;
import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hnet.util.MarshalUtils;
import com.informix.jdbc.IfxBblob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class StoreTest {
	@After
	public void clearContext() {
		TransportContext.setAttribute("forceToCompress", null);
	}

	/**
	 * A repeating pattern of values 0 to 250, so misplaced bytes show up in the array comparisons.
	 */
	static byte[] bytes(int n) {
		byte[] bytes = new byte[n];
		for( int i = 0; i < n; i++ ) bytes[i] = (byte)(i % 251);
		return bytes;
	}

	static void write(HNetFileStore store, byte[] bytes) throws Exception {
		OutputStream out = store.getOutputStream();
		out.write(bytes);
		out.close();
	}

	/**
	 * A chunk smaller than the content makes reads cross buffer boundaries; the stream is closed
	 * before the bytes are returned.
	 */
	static byte[] read(InputStream in, int chunk) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[chunk];
		for( int n = in.read(buffer); -1 != n; n = in.read(buffer) ) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void fileStoreTruncatesAppendsAndSkips() throws Exception {
		File file = File.createTempFile("store", ".bin");
		file.deleteOnExit();
		// With 3 as the second argument, reads start at offset 3: the second write replaces old
		// content, append mode adds gh, and abcdefgh reads back as defgh, with length() counting
		// only those 5 bytes.
		HNetFileStoreToFile store = new HNetFileStoreToFile(file, 3);
		write(store, "old content".getBytes());
		write(store, "abcdef".getBytes());
		store.setAppendMode(true);
		write(store, "gh".getBytes());
		assertEquals("defgh", new String(read(store.getInputStream(), 4)));
		assertEquals(5, store.length());
	}

	@Test
	public void inMemoryFileGrowsAppendsAndSkips() throws Exception {
		InMemoryFile file = new InMemoryFile();
		HNetFileStoreToInMemoryFile store = new HNetFileStoreToInMemoryFile(file);
		// The 5000-byte write replaces the first 100 bytes rather than following them, so the
		// buffer must grow past its earlier size; appending 10 more gives 5010 bytes.
		write(store, bytes(100));
		byte[] big = bytes(5000);
		write(store, big);
		store.setAppendMode(true);
		write(store, bytes(10));
		// Skipping 4990 of 5010 leaves length 20, while toByteArray still returns every byte;
		// reading in chunks of 7 ends on a partial chunk.
		store.setSkipCount(4990);
		assertEquals(20, store.length());
		byte[] expected = Arrays.copyOf(big, 5010);
		System.arraycopy(bytes(10), 0, expected, 5000, 10);
		assertArrayEquals(expected, file.toByteArray());
		assertArrayEquals(Arrays.copyOfRange(expected, 4990, 5010), read(store.getInputStream(), 7));
	}

	/**
	 * The timeout turns a blocked stream into a failure; H2 supplies the Blob.
	 */
	@Test(timeout = 10000)
	public void blobStoreReadsBackWhatItWrote() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:blob");
		try{
			Blob blob = conn.createBlob();
			HNetFileStoreToBlob store = new HNetFileStoreToBlob(blob);
			OutputStream out = store.getOutputStream();
			out.write("hello".getBytes());
			// Writes go as an array, a single byte and another array, 5 + 1 + 5 = 11 bytes, to
			// cover both write methods.
			out.write(' ');
			out.write("world".getBytes());
			out.close();
			assertEquals(11, store.length());
			assertEquals("hello world", new String(read(store.getInputStream(), 4)));
		}finally{
			conn.close();
		}
	}

	@Test
	public void ifxBlobStreamWritesFromTheStart() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:ifx");
		try{
			final Blob h2 = conn.createBlob();
			// Only setBytes, length and close are overridden, with the first two forwarded to an
			// H2 blob, so the test sees what the store writes and where.
			IfxBblob blob = new IfxBblob() {
				public int setBytes(long pos, byte[] bytes) throws SQLException { return h2.setBytes(pos, bytes); }
				public long length() throws SQLException { return h2.length(); }
				public void close() {}
			};
			write(new HNetFileStoreToIfxBlob(blob), "hello".getBytes());
			// JDBC blob positions start at 1, so reading from position 1 shows the data was
			// written from the start.
			assertEquals("hello", new String(h2.getBytes(1, 10)));
		}finally{
			conn.close();
		}
	}

	static HNetFile roundTrip(HNetFile sent, HNetFile received) {
		byte[] wire = MarshalUtils.toByteArray(sent);
		MarshalUtils.fromByteArray(received, wire);
		return received;
	}

	static byte[] content(HNetFile file) throws Exception {
		return read(file.getFileStore().getInputStream(), 1000);
	}

	@Test
	public void hnetFileCarriesContentToFileOrMemory() throws Exception {
		byte[] data = bytes(10000);
		HNetFile sent = new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile(data)));
		// 10000 content bytes plus 9 more, on which getByteLength and the marshalled array agree;
		// an empty store gives the same 9.
		assertEquals(10009, sent.getByteLength());
		assertEquals(10009, MarshalUtils.toByteArray(sent).length);
		// The true constructor receives into a file store and false into memory; the second trip
		// sends from the file store that was just received.
		HNetFile toFile = roundTrip(sent, new HNetFile(true));
		assertTrue(toFile.getFileStore() instanceof HNetFileStoreToFile);
		assertArrayEquals(data, content(toFile));
		HNetFile toMemory = roundTrip(toFile, new HNetFile(false));
		assertTrue(toMemory.getFileStore() instanceof HNetFileStoreToInMemoryFile);
		assertArrayEquals(data, content(toMemory));
	}

	@Test
	public void compressedHNetFileIsSmallerAndIdentical() throws Exception {
		byte[] data = new byte[20000];
		Arrays.fill(data, (byte)'a');
		HNetFile sent = new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile(data)));
		// Set before getByteLength so the predicted length is the compressed one; 20000 equal
		// bytes must then marshal to under 1000 and unpack unchanged.
		TransportContext.setAttribute("forceToCompress", Boolean.TRUE);
		int length = sent.getByteLength();
		byte[] wire = MarshalUtils.toByteArray(sent);
		assertEquals(length, wire.length);
		assertTrue(wire.length < 1000);
		HNetFile received = new HNetFile(false);
		MarshalUtils.fromByteArray(received, wire);
		assertArrayEquals(data, content(received));
	}

	@Test
	public void emptyStoreSendsZeroLengthFile() throws Exception {
		HNetFile sent = new HNetFile(new EmptyHNetFileStore());
		HNetFile received = roundTrip(sent, new HNetFile(false));
		assertEquals(9, sent.getByteLength());
		assertEquals(0, received.getFileStore().length());
	}
}
