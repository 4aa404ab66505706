/*
 * Checks that a heartbeat set on the running GoFlow instance from GoFlowTestBase is taken up by
 * the next connection. After a disconnect and reconnect, the sender client's and receiver client's
 * connections must both report 7.
 */
package com.dalrebex.revent.client;

import static org.junit.Assert.assertEquals;

import com.dalrebex.crowdsource.core.GoFlowTestBase;

import org.junit.Test;

public class HeartbeatTest extends GoFlowTestBase {

	@Test
	public void theNextConnectionAsksForTheHeartbeat() throws Exception {
		start();
		goFlow.setHeartbeats(7);
		goFlow.disconnect();
		awaitDisabled();
		goFlow.connect();
		await("enabled");
		assertEquals(7, ((EventClient) goFlow.getSenderClient()).connection.getHeartbeat());
		assertEquals(7, ((EventClient) goFlow.getReceiverClient()).connection.getHeartbeat());
	}
}
