/*
 * Runs stubs against a live HNetServer for file upload and download, and checks InMemoryProcessor,
 * which calls command services without a network. startServer registers commands 2001 to 2003 and
 * points StubBase's default connection source at the server, so each Stub reaches it without more
 * setup. Sender builds the reply that Stub.download reads step by step: an ack, headers and then
 * the file, or a broken header for command 2003. FileService keeps the last file in a static
 * field, and the @After method stops the server and clears both compression attributes so nothing
 * carries into the next test.
 */
package com.hs.frmwk.hrmi;

import static org.junit.Assert.*;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.store.HNetFileStoreToInMemoryFile;
import com.hs.frmwk.hnet.store.InMemoryFile;
import com.hs.frmwk.hnet.transport.ConnectionSource;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.ProgressListener;
import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.server.HNetServer;
import com.hs.frmwk.server.HNetServerTest;
import com.hs.frmwk.server.InMemoryProcessor;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.junit.After;
import org.junit.Test;

public class StubTest {
	/**
	 * Valid only for files received into a file store; the cast fails for any other store.
	 */
	static byte[] content(HNetFile file) throws Exception {
		return new InMemoryFile(((HNetFileStoreToFile) file.getFileStore()).getFile()).toByteArray();
	}

	public static class FileService extends BfProxyBase {
		/**
		 * Static so the test can read what the server-side instance received; it keeps the last
		 * file across tests.
		 */
		static HNetFile received = null;
		public void put(HNetFile file, ReturnCode rc) {
			received = file;
			// upload returns this value, so 1 shows the call reached put.
			rc.setValue(1);
		}
	}

	/** Sends an ack, the headers and a file; for command 2003 a negative protocol-bytes length. */
	public static class Sender implements Dispatcher {
		static final byte[] DATA = "the file that comes down".getBytes();
		public void dispatch(HNetTransport trans, CommandService service, byte mark) {
			// Reads the request into one IntHolder, then replies with ack 1, the total byte count,
			// compress option 0 and the protocol bytes followed by the file; Stub.download reads
			// them back in that order.
			trans.clearParams();
			trans.add(new IntHolder());
			trans.receiveAll();
			trans.clearParams();
			trans.add(new IntHolder(1));
			trans.add(new IntHolder(DATA.length));
			trans.add(new IntHolder(0));
			// For 2003, -5 goes out where the protocol bytes belong and no file follows; the stub
			// is expected to reject it with code 35.
			if( 2003 == trans.getContextCommandId() ){
				trans.add(new IntHolder(-5));
			}else{
				trans.add(new StringHolder("proto"));
				trans.add(new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile(DATA))));
			}
			trans.sendAll();
		}
	}

	public static class Stub extends BfStubBase {
		/**
		 * The file and the ReturnCode are added in the order of FileService.put's parameters; rc
		 * is filled from the reply.
		 */
		public int upload(HNetFile file) {
			createTransport();
			ReturnCode rc = new ReturnCode();
			transport.setCommandId(2001);
			transport.add(file);
			transport.add(rc);
			transport.sendAll();
			transport.receiveAll();
			transport.close();
			return rc.getValue();
		}

		/**
		 * sendAll comes before receiveAck and receiveHeaders, which read the reply's leading
		 * values; only then is the holder from getInstance added and filled by receiveAll.
		 */
		public HNetFile download(int commandId) {
			createTransport();
			transport.setCommandId(commandId);
			transport.sendAll();
			receiveAck();
			receiveHeaders();
			HNetFile file = (HNetFile) getInstance();
			transport.add(file);
			transport.receiveAll();
			transport.close();
			return file;
		}
	}

	private HNetServer server = null;

	@After
	public void stop() {
		if( null != server ) server.stop();
		TransportContext.setAttribute("forceToCompress", null);
		TransportContext.setAttribute("compressOption", null);
	}

	void startServer() throws Exception {
		server = HNetServerTest.start("pooling='true'",
			"<command id='2001' class='" + FileService.class.getName() + "' method='put'/>"
			+ "<command id='2002' class='" + FileService.class.getName() + "' dispatcher='" + Sender.class.getName() + "'/>"
			+ "<command id='2003' class='" + FileService.class.getName() + "' dispatcher='" + Sender.class.getName() + "'/>");
		// Stubs created after this use the server's actual port.
		StubBase.setDefaultConnectionSource(new ConnectionSource("127.0.0.1", server.getPort()));
	}

	@Test
	public void uploadArrivesDeflatedInTemporaryFile() throws Exception {
		startServer();
		byte[] data = new byte[30000];
		Arrays.fill(data, (byte)'z');
		File file = File.createTempFile("upload", ".bin");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		final long[] sent = new long[1];
		Stub stub = new Stub();
		stub.setProgressListener(new ProgressListener() {
			// Records only calls with a non-negative total, which the listener in HNetServerTest
			// ties to the request side.
			public void progress(long done, long total) { if( total >= 0 ) sent[0] = total; }
		});
		assertEquals(1, stub.upload(new HNetFile(new HNetFileStoreToFile(file))));
		// 30000 equal bytes sent in under 1000 shows the file went compressed, and the server side
		// must have stored the original bytes in a file store.
		assertTrue(sent[0] < 1000);
		assertTrue(FileService.received.getFileStore() instanceof HNetFileStoreToFile);
		assertArrayEquals(data, content(FileService.received));
	}

	@Test
	public void downloadReadsAckHeadersAndFile() throws Exception {
		startServer();
		Stub stub = new Stub();
		HNetFile file = stub.download(2002);
		assertEquals(1, stub.getReceivedAckValue());
		assertEquals(Sender.DATA.length, stub.getReceivedTotalBytes());
		assertEquals(0, stub.getReceivedCompressOption());
		assertArrayEquals("proto".getBytes(), stub.getReceivedProtocolBytes());
		assertArrayEquals(Sender.DATA, content(file));
		try{
			new Stub().download(2003);
			fail("a negative length is taken");
		}catch(HNetException e){
			assertEquals(35, e.getCode());
		}
	}

	static CommandServiceSelector selector() throws Exception {
		CommandServiceSelector selector = new CommandServiceSelector();
		// Builds the selector from HNetServerTest.COMMANDS wrapped in a root element and
		// initializes it, with no server involved.
		selector.configure(new DefaultConfigurationBuilder().build(new ByteArrayInputStream(("<c>" + HNetServerTest.COMMANDS + "</c>").getBytes())));
		selector.initialize();
		return selector;
	}

	@Test
	public void inMemoryProcessorCallsServiceOnSameHolders() throws Exception {
		InMemoryProcessor processor = new InMemoryProcessor();
		processor.setCommandServiceSelector(selector());
		HNetTransport trans = new HNetTransport();
		trans.setCommandId(1001);
		StringHolder name = new StringHolder("memory");
		ReturnCode rc = new ReturnCode(4);
		trans.add(name);
		trans.add(rc);
		// No marshalling happens here: the service changes the very holders the caller added,
		// prefixing the name and raising rc from 4 to 5.
		processor.process(trans);
		assertEquals("Hello, memory", name.getValue());
		assertEquals(5, rc.getValue());
	}

	@Test
	public void inMemoryProcessorFindsSelectorInJndi() throws Exception {
		// Called only for the effect of initializing a selector; the processor below gets no
		// selector set and must still find command 1001.
		selector();
		InMemoryProcessor processor = new InMemoryProcessor();
		HNetTransport trans = new HNetTransport();
		StringHolder name = new StringHolder("jndi");
		ReturnCode first = new ReturnCode();
		ReturnCode second = new ReturnCode();
		trans.setCommandId(1001);
		trans.add(name);
		trans.add(first);
		processor.process(trans);
		assertEquals("Hello, jndi", name.getValue());
		trans.clearParams();
		// 4321 is not configured; the first ReturnCode must get 3001 and the second must stay 0.
		trans.setCommandId(4321);
		trans.add(name);
		trans.add(first);
		trans.add(second);
		processor.process(trans);
		assertEquals(3001, first.getValue());
		assertEquals(0, second.getValue());
	}
}
