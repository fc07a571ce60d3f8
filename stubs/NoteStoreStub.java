/*
 * Stand-in for Evernote's note store, which can't be had here: an HTTP server that answers the SDK's
 * createNote (Thrift binary), gives the note a new guid and keeps it in `notes`. Nothing else is served.
 */
package stubs;

import com.evernote.edam.type.Note;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class NoteStoreStub {
	public static final List<Note> notes = new CopyOnWriteArrayList<Note>();

	public static void start(String url) throws IOException {
		URI uri = URI.create(url);
		HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath(), exchange -> {
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try {
				TBinaryProtocol protocol = new TBinaryProtocol(transport(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()), reply));
				TMessage call = protocol.readMessageBegin();
				// createNote's arguments: the authentication token, then the note
				protocol.readStructBegin();
				protocol.readFieldBegin();
				// The authentication token is read and discarded, so any token is accepted here;
				// Evernote's note store rejects an invalid token with an EDAMUserException.
				protocol.readString();
				protocol.readFieldBegin();
				Note note = new Note();
				note.read(protocol);
				// Only the guid is set here, whereas Evernote's store also fills in fields such as
				// the created and updated times.
				note.setGuid(UUID.randomUUID().toString());
				notes.add(note);

				protocol.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
				protocol.writeStructBegin(new TStruct("createNote_result"));
				protocol.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
				note.write(protocol);
				protocol.writeFieldStop();
			} catch (TException e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, reply.size());
			exchange.getResponseBody().write(reply.toByteArray());
			exchange.close();
		});
		server.start();
	}

	private static TTransport transport(final ByteArrayInputStream in, final ByteArrayOutputStream out) {
		return new TTransport() {
			public boolean isOpen() { return true; }
			public void open() { }
			public void close() { }
			public int read(byte[] buffer, int offset, int length) { return in.read(buffer, offset, length); }
			public void write(byte[] buffer, int offset, int length) { out.write(buffer, offset, length); }
		};
	}
}
