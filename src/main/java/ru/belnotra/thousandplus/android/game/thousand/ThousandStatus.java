package ru.belnotra.thousandplus.android.game.thousand;

import ru.belnotra.cardsdk.game.Status;

/**
 * Состояние раунда тысячи. Поля читаются и пишутся напрямую менеджером и рефери; Move хранит
 * копии для отмены и повтора.
 */
public class ThousandStatus implements Status {
	private static final long serialVersionUID = 4915583010212893611L;

	public int numRound;//номер раунда, строка таблицы счета
	public int numMove;
	public int playerIdDealing;//кто начинает торговлю в раздаче
	public int playerIdBeginRound;//кто играет раунд
	public int playerIdMove;//чей ход
	public int playerIdBeginDrawing;//кто начал взятку
	public int numCardDrawing;//сколько карт во взятке
	public int playerIdWinWidow;
	public int valueTender;//текущая ставка или заказ
	public int countPass;
	public int suitTrump;//козырь, 0 - нет
	public int playerIdSetTramp;
	public int playerIdSetAceTrump;
	public boolean isGoldRound;
	public boolean isPlayingGoldRound;
	public int numGoldRound;
	public int scoreSrc;
	private int time;
	private int score;

	public ThousandStatus() {
	}

	public ThousandStatus(ThousandStatus status) {
		numRound = status.numRound;
		numMove = status.numMove;
		playerIdDealing = status.playerIdDealing;
		playerIdBeginRound = status.playerIdBeginRound;
		playerIdMove = status.playerIdMove;
		playerIdBeginDrawing = status.playerIdBeginDrawing;
		numCardDrawing = status.numCardDrawing;
		playerIdWinWidow = status.playerIdWinWidow;
		valueTender = status.valueTender;
		countPass = status.countPass;
		suitTrump = status.suitTrump;
		playerIdSetTramp = status.playerIdSetTramp;
		playerIdSetAceTrump = status.playerIdSetAceTrump;
		isGoldRound = status.isGoldRound;
		isPlayingGoldRound = status.isPlayingGoldRound;
		numGoldRound = status.numGoldRound;
		scoreSrc = status.scoreSrc;
		time = status.time;
		score = status.score;
	}

	/**
	 * сбросить состояние к началу игры
	 */
	public void release() {
		numRound = numMove = playerIdDealing = playerIdBeginRound = playerIdMove = 0;
		playerIdBeginDrawing = numCardDrawing = playerIdWinWidow = valueTender = countPass = 0;
		suitTrump = playerIdSetTramp = playerIdSetAceTrump = numGoldRound = scoreSrc = 0;
		time = score = 0;
		isGoldRound = isPlayingGoldRound = false;
	}

	public int getPlayerIdSetTramp() {
		return playerIdSetTramp;
	}

	public int getPlayerIdSetAceTrump() {
		return playerIdSetAceTrump;
	}

	public int getSuitTrump() {
		return suitTrump;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
