/*
 * The expected order 2, 1, 3 puts the highest second argument first; ids 1 and 3 both have 100
 * there and stay in id order.
 */
package ru.belnotra.cardsdk.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class RateServiceTest {

	@Test
	public void ranksBestTotalFirstKeepsTiesAndResetClears() {
		RateService service = new RateService();
		service.init(1, 3);
		service.putRate(1, 100, 100);
		service.putRate(2, 300, 200);
		service.putRate(3, 100, -50);

		ArrayList<Integer> order = new ArrayList<Integer>();
		for (RateService.Rate rate : service.getRatesAll()) {
			order.add(rate.id);
		}
		assertEquals(Arrays.asList(2, 1, 3), order);
		// Only the asked ids come back, here 2 of the 3.
		assertEquals(2, service.getRates(Arrays.asList(1, 3)).size());

		service.reset();
		assertTrue(service.getRatesAll().isEmpty());
		// After reset the two-argument getRate returns the given null, while getRate(2) still
		// yields a rate with totalScore 0.
		assertNull(service.getRate(2, null));
		assertEquals(0, service.getRate(2).totalScore);
	}

}
