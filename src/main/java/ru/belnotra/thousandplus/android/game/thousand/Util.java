/*
 * Static numeric helpers: fixed weights per suit and per trick count, the index of the largest
 * array entry, array filling and turn rotation over player ids.
 */
package ru.belnotra.thousandplus.android.game.thousand;

import ru.belnotra.cardsdk.game.Card;

public final class Util {
	public static int getSuitWeight(int suit) {

		int ret = 0;
		if (suit == Card.SUIT_SPADES) {
			ret = 40;
		} else if (suit == Card.SUIT_CLUBS) {
			ret = 60;
		} else if (suit == Card.SUIT_DIAMONDS) {
			ret = 80;
		} else if (suit == Card.SUIT_HEARTS) {
			ret = 100;
		}
		return ret;
	}

	public static int getMarAceWeight() {
		return 200;
	}

	public static int getTrickWeight(int volTrick) {

		int ret = 0;
		// Worked values: 3 tricks give 30, 6 give 70, 7 give 90, 8 or more give 120, and 0 or a
		// negative count gives 0.
		if (volTrick >= 1 && volTrick <= 5) {
			ret = volTrick * 10;
		} else if (volTrick == 6) {
			ret = 70;
		} else if (volTrick == 7) {
			ret = 90;
		} else if (volTrick >= 8) {
			ret = 120;
		}
		return ret;
	}

	public static int getSuitMax(int[] data) {
		int ret = 0;
		int max = 0;
		// Index 0 is skipped. The result is 0 when no entry from index 1 on is positive, and on
		// ties the first index wins.
		for (int i = 1; i < data.length; i++) {
			if (data[i] > max) {
				max = data[i];
				ret = i;
			}
		}
		return ret;
	}

	public static void fillArr(int[] arr, int data) {
		for (int i = arr.length - 1; i >= 0; i--) {
			arr[i] = data;
		}
	}

	public static int getNextPlayerId(int playerId) {
		int nextPlayerId = playerId + 1;
		// Ids run 1 to 3, so 3 wraps to 1. Any id of 3 or more also gives 1, and 0 gives 1.
		if (nextPlayerId >= 4) {
			nextPlayerId = 1;
		}
		return nextPlayerId;
	}
}
