// Stand-in for the push server: keeps each logged-in user's socket, answers heartbeats, routes P2P frames and delivers the texts pushmsg stored.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Frames as the app's PushServiceUtils writes them, big-endian: type(1), length(4), time(8),
 * sender(4), receiver(4), msgId(4), body. The client sends its login first as type 3 (sender =
 * receiver, body "1"), P2P frames as type 4, and a heartbeat as a TCP urgent byte 0xFF, read
 * inline here. A P2P frame goes on unchanged (length = body); an answer (type 1) and a system
 * message (type 5) count the msgId in the length, as the client reads them.
 */
public class PushServer {
	/** user id to the socket it logged in on */
	public final Map<Integer, Socket> online = new ConcurrentHashMap<Integer, Socket>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final Store store;
	private final ServerSocket server;
	private int msgId;

	PushServer(Store store, int port) throws IOException {
		this.store = store;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					s.setOOBInline(true);
					sockets.add(s);
					daemon(() -> serve(s));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
		daemon(() -> {
			while (!server.isClosed()) {
				deliver();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Socket s : sockets)
			close(s);
	}

	private void serve(Socket s) {
		int uid = -1;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			for (int type; (type = in.read()) >= 0;) {
				if (type == 0xFF) {
					send(s, frame(1, 4, System.currentTimeMillis(), 0, uid, 0, new byte[0]));
					continue;
				}
				int length = in.readInt();
				long time = in.readLong();
				int sender = in.readInt(), receiver = in.readInt(), id = in.readInt();
				byte[] body = new byte[length];
				in.readFully(body);
				if (type == 3)
					online.put(uid = sender, s);
				else if (online.containsKey(receiver))
					send(online.get(receiver), frame(4, length, time, sender, receiver, id, body));
			}
		} catch (IOException e) {
		}
		if (uid >= 0)
			online.remove(uid, s);
		sockets.remove(s);
		close(s);
	}

	/** Sends the texts waiting in Store.pushes to their receivers that are online, as system messages. */
	private void deliver() {
		synchronized (store) {
			for (Map.Entry<Integer, Socket> e : online.entrySet()) {
				List<String> texts = store.pushes.remove(e.getKey());
				if (texts != null)
					for (String t : texts) {
						byte[] body = t.getBytes(UTF_8);
						send(e.getValue(), frame(5, 4 + body.length, System.currentTimeMillis(), 0, e.getKey(), ++msgId, body));
					}
			}
		}
	}

	private static byte[] frame(int type, int length, long time, int sender, int receiver, int id, byte[] body) {
		return ByteBuffer.allocate(25 + body.length).put((byte) type).putInt(length).putLong(time)
				.putInt(sender).putInt(receiver).putInt(id).put(body).array();
	}

	/** One write a frame. */
	private static void send(Socket s, byte[] frame) {
		synchronized (s) {
			try {
				s.getOutputStream().write(frame);
			} catch (IOException e) {
			}
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "push-server");
		t.setDaemon(true);
		t.start();
	}
}
