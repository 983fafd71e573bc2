/*
 * Checks what happens when a connection's writes pile up because its peer never reads. A local
 * ServerSocket accepts one connection and never reads from it. The client then sends 1 MiB
 * requests until one fails right away. A future fails with WriteOverFlowException, which carries
 * an unwritten OverFlowWriteFuture. A callback instead gets error type 4 with that future as its
 * cause. Last, a flush-queue listener must report the piled-up connection, and it must go quiet
 * once removed.
 */
package com.taobao.remoting;

import static com.taobao.remoting.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.remoting.util.DIYExecutor;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The flush-queue listener, and the write overflow of a connection whose peer never reads.
 */
public class WriteQueueTest {

	@Test(timeout = 30000)
	public void overflowFailsTheCallAndTheListenerSeesThePileUp() throws Exception {
		// Port 0 takes any free port, bound to loopback only.
		ServerSocket deaf = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final List<long[]> reports = new CopyOnWriteArrayList<long[]>();
		final List<Connection> most = new CopyOnWriteArrayList<Connection>();
		SessionsFlushQueueListener listener = (total, max, conn) -> {
			reports.add(new long[] { total, max });
			most.add(conn);
		};
		try {
			Client client = Remoting.clientMgr().getAsync("deaf", "127.0.0.1:" + deaf.getLocalPort(), null, null, null)
					.get(5000);
			// Accepting completes the connection, but nothing is ever read, so the socket buffers
			// fill and later writes queue up.
			Socket accepted = deaf.accept();

			RemotingException overflow = null;
			// Sends at most 100 MiB. A future still pending is skipped; the loop stops at the
			// first one that has already failed when it is returned.
			for (int i = 0; i < 100 && null == overflow; i++) {
				ResponseFuture future = client.invokeWithFuture(new byte[1024 * 1024], null);
				if (future.isDone()) {
					try {
						future.get();
						fail();
					} catch (RemotingException e) {
						overflow = e;
					}
				}
			}
			assertTrue(String.valueOf(overflow), overflow instanceof RemotingException.WriteOverFlowException);
			OverFlowWriteFuture wf = ((RemotingException.WriteOverFlowException) overflow).getWriteFuture();
			assertNotNull(wf);
			assertFalse(wf.isWritten());

			// a callback gets code 4 and the future as the cause
			final List<Object> error = new CopyOnWriteArrayList<Object>();
			ResponseCallback callback = new ResponseCallback.ResponseCallbackExtends() {
				public java.util.concurrent.Executor getExecutor() {
					return DIYExecutor.getInstance();
				}

				public void handleResponse(Object appResponse) {
				}

				public void onRemotingException(int errorType, String errorMsg) {
				}

				public void onRemotingException(int errorType, String errorMsg, Object cause) {
					error.add(errorType);
					error.add(cause);
				}
			};
			// Same pile-up through the callback form; the three-argument onRemotingException
			// records the error type and the cause.
			for (int i = 0; i < 100 && error.isEmpty(); i++) {
				client.invokeWithCallback(new byte[1024 * 1024], callback, null);
			}
			assertEquals(4, error.get(0));
			assertTrue(error.get(1) instanceof OverFlowWriteFuture);

			// The listener is added only after the queue has grown, and the test allows up to 7 s
			// for a report.
			Remoting.spi().addFlushQueueListener(listener);
			await("flush queue report", 7000, () -> !reports.isEmpty());
			long[] first = reports.get(0);
			assertTrue(first[1] > 0);
			// The total is never below the largest single backlog.
			assertTrue(first[0] >= first[1]);
			assertSame(wf.getSession(), ((com.taobao.remoting.impl.DefaultConnection) most.get(0)).getIoSession());

			Remoting.spi().removeFlushQueueListener(listener);
			int count = reports.size();
			// No new report may arrive in the 5.5 s after removal.
			Thread.sleep(5500);
			assertEquals(count, reports.size());
			accepted.close();
		} finally {
			// Removed again here so a failed run does not leave the listener registered on the
			// shared SPI.
			Remoting.spi().removeFlushQueueListener(listener);
			deaf.close();
		}
	}
}
