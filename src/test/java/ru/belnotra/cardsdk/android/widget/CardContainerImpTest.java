/*
 * Each test gets a fresh layout, blank view and container, because JUnit builds a new instance for
 * every test method. pile() adds the blank to the layout and hands it to the container, so a test
 * may call it only once: adding the same view a second time would throw.
 */
package ru.belnotra.cardsdk.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.belnotra.cardsdk.client.ui.IntersectObject;
import ru.belnotra.cardsdk.game.Card;

/**
 * A pile of card views with its blank view, as the game screens build it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardContainerImpTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final RelativeLayout layout = new RelativeLayout(context);
	private final ImageView blank = new ImageView(context);
	private final CardContainerImp container = new CardContainerImp(layout);

	private CardContainerImp pile() {
		layout.addView(blank);
		container.setBlankView(blank, "blankcard_p", 0);
		return container;
	}

	@Test
	public void aCardWithoutAnImageIsLaidOutAndAnEmptiedPileTakesTapsOnItsBlank() {
		// No drawable matches these image names, yet the card's view is still created, just
		// without a drawable.
		Card card = new Card(Card.TYPE_ACE, Card.SUIT_SPADES, 14, "nosuchface");
		card.setBackImageName("nosuchback");
		card.setAttr(Card.FLAG_FACE, true);
		pile().addCard(card);
		assertNull(container.getChildAt(0).getDrawable());
		// The blank takes no taps while the pile holds a card; once the pile is emptied it becomes
		// clickable and focusable.
		assertFalse(blank.isClickable());

		container.removeAll();
		assertEquals(0, container.getChildCount());
		assertTrue(blank.isClickable());
		assertTrue(blank.isFocusable());
	}

	@Test
	public void aClearedIntersectObjectIsNoLongerAskedAfterALayout() {
		// An array lets the anonymous class count its calls, since it may only capture an
		// effectively final variable.
		final int[] asked = new int[1];
		pile().setIntersectObject(new IntersectObject() {
			@Override
			public View getIntersectView() {
				asked[0]++;
				return null;
			}

			@Override
			public void addIntersectContainers(CardContainer cardContainer) {
			}

			@Override
			public void removeIntersectContainers(CardContainer cardContainer) {
			}

			@Override
			public void initVisibleIntersectView() {
			}
		});
		// A global layout fires the container's listener, which asks the intersect object for its
		// view once; after setIntersectObject(null) a further layout asks nothing.
		layout.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(1, asked[0]);

		container.setIntersectObject(null);
		layout.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(1, asked[0]);
	}

}
