package com.garriria.imaphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startReachesStartScreenWithConfigAndShipping() {
		AcInicial inicial = start();
		assertTrue(app.getServerOn());
		assertEquals(2, app.getDelivery().size());
	}
}
