package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Leaderboard: one Rate per player id, with the score of the last game and the total score.
 * Sorted sets put the best first: higher total score, then lower id.
 */
public class RateService implements Serializable {

	private static final long serialVersionUID = -3969146346658430513L;

	private int firstSmartId;

	private int size;

	private HashMap<Integer, Rate> rates = new HashMap<Integer, Rate>();

	public static class Rate implements Serializable, Comparable<Rate> {

		private static final long serialVersionUID = 1283640985587731201L;

		public int id;

		/** Score of the last game: above 0 is a profit. */
		public int score;

		public int totalScore;

		public Rate(int id) {
			this.id = id;
		}

		@Override
		public int compareTo(Rate another) {
			if (totalScore != another.totalScore) {
				return totalScore > another.totalScore ? -1 : 1;
			}
			return id - another.id;
		}

	}

	/**
	 * Players have the ids firstSmartId .. firstSmartId + size - 1.
	 */
	public void init(int firstSmartId, int size) {
		this.firstSmartId = firstSmartId;
		this.size = size;
	}

	public int getFirstSmartId() {
		return firstSmartId;
	}

	public int getSize() {
		return size;
	}

	/**
	 * A player with no rate yet gets a zeroed one.
	 */
	public Rate getRate(int id) {
		Rate rate = rates.get(id);
		if (rate == null) {
			rate = new Rate(id);
			rates.put(id, rate);
		}
		return rate;
	}

	public Rate getRate(int id, Rate defaultValue) {
		Rate rate = rates.get(id);
		return rate == null ? defaultValue : rate;
	}

	public void putRate(int id, int totalScore, int score) {
		Rate rate = getRate(id);
		rate.totalScore = totalScore;
		rate.score = score;
	}

	public void putRate(Rate rate) {
		rates.put(rate.id, rate);
	}

	public SortedSet<Rate> getRatesAll() {
		return new TreeSet<Rate>(rates.values());
	}

	/**
	 * Rates of the given ids that exist.
	 */
	public SortedSet<Rate> getRates(Collection<Integer> ids) {
		TreeSet<Rate> result = new TreeSet<Rate>();
		for (Integer id : ids) {
			Rate rate = rates.get(id);
			if (rate != null) {
				result.add(rate);
			}
		}
		return result;
	}

	public void reset() {
		rates.clear();
	}

}
