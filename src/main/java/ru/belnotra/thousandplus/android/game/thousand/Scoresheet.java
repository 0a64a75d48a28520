package ru.belnotra.thousandplus.android.game.thousand;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * таблица записей расчета баллов
 * */

public class Scoresheet implements Serializable {

	/**
	 * scoresRows holds one row per round in list order. Each row maps a player id to a cell, and
	 * each cell maps a key (BARREL to GOLD) to an int whose bits are the masks below.
	 */
	private static final long serialVersionUID = -2352821104484437414L;

	public static final int BARREL	= 0;
	public static final int SCORE	= 1;
	public static final int BOLT	= 2;
	public static final int BOLT2	= 3;
	public static final int ROSP	= 4;
	public static final int IS555	= 5;
	public static final int GOLD	= 6;
	
	/**
	 * Masks are bit flags and may be combined; 3 means MASK_ALIVE or MASK_REMOVE.
	 */
	public static final int MASK_ALIVE		= 1;
	public static final int MASK_REMOVE		= 2;
	public static final int MASK_FLAG1		= 4;
	
	private ArrayList<HashMap<Integer, HashMap<Integer, Integer>>> scoresRows =
		new ArrayList<HashMap<Integer,HashMap<Integer,Integer>>>();
	
	/**
	 * Fails fast when the row list is null.
	 */
	public void init() {
		if (scoresRows == null) throw new NullPointerException("Scoresheet scoresRows is null");
	}//init()
	
	public int size() {
		return scoresRows.size();
	}//size()
	
	/**
	 * Returns 0 when the round, the player's cell or the key is missing.
	 */
	public int getValue(int numRound, int playerId, int key) {
		int r = 0;
		HashMap<Integer, Integer> cell = getCell(numRound, playerId);
		if (cell == null)
			//записи данных еще не происходило
			return r;
		if (cell.containsKey(key)) r = cell.get(key);
		return r;
	}//getValue(int, int, int)
	
	/**
	 * получить ячейку
	 * @param numRound номер раунда
	 * @param playerId игрок
	 * @param key ключ какую переменную нужно получить из ячейки - BARREL или BOLT
	 * @param masc - какой бит будет считаться
	 * @return true или false 
	 * */
	public boolean getBool(int numRound, int playerId, int key, int masc) {
		boolean r = false;
		HashMap<Integer, Integer> cell = getCell(numRound, playerId);
		int v = 0;
		if (cell != null) {
			v = cell.containsKey(key) ? cell.get(key) : 0;
			r = (v & masc) > 0;
		}
		return r;
	}//getBool(int, int, int, int)
	
	/**
	 * записать ячейку
	 * @param numRound номер раунда
	 * @param playerId игрок
	 * @param key ключ какую переменную нужно установить в ячейку - BARREL или BOLT
	 * @param masc - какой бит будет считаться
	 * @param b true или false 
	 * */
	public void setBool(int numRound, int playerId, int key, int masc, boolean b) {
		// A missing round is appended at the end, not at numRound. Writing round 5 while two rows
		// exist creates row 2.
		HashMap<Integer, HashMap<Integer, Integer>> row = getRow(numRound);
		if (row == null) {
			row = new HashMap<Integer, HashMap<Integer, Integer>>();
			scoresRows.add(row);
		}//if
		
		HashMap<Integer, Integer> cell = getCell(numRound, playerId);
		if (cell == null) {
			cell = createCell();
			row.put(playerId, cell);
		}//if
		
		// The key must be one of the seven keys pre-filled by createCell, because the stored value
		// is unboxed without a check.
		int v;
		if (b) v = cell.get(key) | masc;
		else v = cell.get(key) & (~masc);
		cell.put(key, v);
		
	}//setBool(...)
	
	/**
	 * во всех раундах снимает MASK_ALIVE и ставит MASK_REMOVE там, где был MASK_ALIVE
	 * @param playerId игрок
	 * @param key какой ключ применяется, например для того чтобы сбросить алив для всех Scoresheet.IS555,
	 * нужно вызовать этот метод с параметрами removeAliveBool(playerId, Scoresheet.IS555)
	 * */
	public void removeAliveBool(int playerId, int key) {
		// Turns an alive flag into a removed one and keeps the other bits. For example, 1 becomes
		// 2 and 5 becomes 6.
		for (int numRound = 0; numRound < scoresRows.size(); numRound++) {
			if (getBool(numRound, playerId, key, Scoresheet.MASK_ALIVE)) {
				setBool(numRound, playerId, key, Scoresheet.MASK_ALIVE, false);
				setBool(numRound, playerId, key, Scoresheet.MASK_REMOVE, true);
			}//if
		}//for
	}//removeAliveBool(int, int)
	
	/**
	 * заполнить флажки игрока во всех раундах
	 * @param playerId игрок
	 * @param key ключ переменной в ячейке
	 * @param mask набор масок
	 * @param b установить или сбросить
	 * */
	public void fillBoll(int playerId, int key, int mask, boolean b) {
		// Touches only rounds that already exist; a round without this player's cell gets a new
		// zeroed cell.
		for (int i = 0; i < scoresRows.size(); i++) {
			setBool(i, playerId, key, mask, b);
		}//for
	}//fillBoll(int, int, int, boolean)
	
	/**
	 * установить целочисленное значение
	 * @param numRound номер раунда
	 * @param playerId игрок
	 * @param key ключ какую переменную нужно получить из ячейки - BARREL или BOLT
	 * @param value записываемое значение
	 * */
	public void setValue(int numRound, int playerId, int key, int value) {
		// Same row rule as setBool: a missing round is appended at the end, not at numRound.
		HashMap<Integer, HashMap<Integer, Integer>> row = getRow(numRound);
		if (row == null) {
			row = new HashMap<Integer, HashMap<Integer, Integer>>();
			scoresRows.add(row);
		}//if
		
		HashMap<Integer, Integer> cell = getCell(numRound, playerId);
		if (cell == null) {
			cell = createCell();
			row.put(playerId, cell);
		}//if
		
		cell.put(key, value);
		
	}//setValue(int, int, int, int)
	
	/**
	 * функция вычисляет сумму флажков в столбце
	 * @param playerId игрок
	 * @param key ключ какую переменную нужно получить из ячейки - BARREL или BOLT
	 * @param masc - какой бит будет считаться
	 * @return сумма флажков
	 */
	public int calculateColumnSum(int playerId, int key, int masc) {
		boolean b;
		int sum = 0;
		for (HashMap<Integer, HashMap<Integer, Integer>> row: scoresRows) {
			HashMap<Integer, Integer> cell = row.get(playerId);
			if (cell != null) {
				b = cell.containsKey(key) ? (cell.get(key) & masc) > 0 : false;
				sum += b ? 1 : 0;
			}//if
		}//for
		return sum;
	}//calculateColumnSum(int, int, int)
	
	private HashMap<Integer, Integer> getCell(int numRound, int playerId) {
		HashMap<Integer, HashMap<Integer, Integer>> row = getRow(numRound);
		return row == null ? null : row.get(playerId);
	}//getCell(int, int)
	
	private HashMap<Integer, HashMap<Integer, Integer>> getRow(int numRound) {
		// Negative or too-large round numbers give null instead of throwing.
		return numRound >= 0 && numRound < scoresRows.size() ?
				scoresRows.get(numRound) : null;
	}//getRow(int)
	
	private static HashMap<Integer, Integer> createCell() {
		HashMap<Integer, Integer> cell = new HashMap<Integer, Integer>(4);
		cell.put(BARREL, 0);
		cell.put(SCORE, 0);
		cell.put(BOLT, 0);
		cell.put(BOLT2, 0);
		cell.put(ROSP, 0);
		cell.put(GOLD, 0);
		cell.put(IS555, 0);
		return cell;
	}//createCell()
	
}//Scoresheet
