package com.qualario.pigame;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PiGameTest extends PiGameTestCase {

	@Test
	public void startCreatesTheSystemsAndShowsTheSurface() {
		launch();
		assertNotNull(game.m_sfxSystem);
		assertNotNull(game.m_musicSystem);
		assertNotNull(game.m_analyticsSystem);
		assertNotNull(game.m_onlineSystem.Iap);
		assertTrue(game.m_AssetWadFileSize > 0);
		assertEquals(game.m_GLSurface, shadowOf(game).getContentView());
	}
}
