package ru.belnotra.thousandplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of Durak, each from the game list as a user plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class DurakGameTest {

	@Test
	public void opensOnANewDeal() {
		DurakTable t = DurakTable.open(2, 300);
		assertEquals(6, t.gsc.getGameScreen().getCardContainers().get(1).getChildCount());
		assertEquals(View.VISIBLE, t.activity.findViewById(R.id.trampSuit).getVisibility());
		assertEquals("24", ((TextView) t.activity.findViewById(R.id.deckCountText)).getText().toString());
	}

	@Test
	public void playsToGameOver() {
		DurakTable t = DurakTable.open(2, 0);
		assertTrue(!t.playUntil(() -> false));
		assertNotNull(t.dialog());
	}
}
