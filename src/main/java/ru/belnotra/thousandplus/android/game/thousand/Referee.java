/*
 * Holds the serializable round state (ThousandStatus) and applies stake and timer rules to it.
 * Links to the game manager, config, customization and timer are transient, so after
 * deserialization init must run before addScore, which needs the customization. startTimer runs a
 * background Timer that adds one to the status time each second unless paused. addScore moves a
 * fixed stake from a player into the round pot, and getScore pays the whole pot to a player.
 */
package ru.belnotra.thousandplus.android.game.thousand;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.thousandplus.client.customization.ThousandCustom;

public class Referee implements Serializable {

	private static final long serialVersionUID = 5268630158073930234L;

	public static final int NINE_WEIGHT = 0;
	public static final int EIGHT_WEIGHT = 8;
	public static final int SEVEN_WEIGHT = 16;
	public static final int SIX_WEIGHT = 32;
	public static final int FIVE_WEIGHT = 32;
	public static final int FOUR_WEIGHT = 32;
	public static final int THREE_WEIGHT = 32;
	public static final int TWO_WEIGHT = 32;
	public static final int JACK_WEIGHT = 2;
	public static final int QUEEN_WEIGHT = 3;
	public static final int KING_WEIGHT = 4;
	public static final int TEN_WEIGHT = 10;
	public static final int ACE_WEIGHT = 11;
	
	public static int[] weightCards = new int[] {
		SIX_WEIGHT, SIX_WEIGHT, SIX_WEIGHT, SIX_WEIGHT, 
		FIVE_WEIGHT, SEVEN_WEIGHT, EIGHT_WEIGHT, 
		NINE_WEIGHT, TEN_WEIGHT, 
		JACK_WEIGHT, QUEEN_WEIGHT, KING_WEIGHT, ACE_WEIGHT
	};

	/**
	 * Transient fields are not serialized and are null after restore until init sets them.
	 */
	protected transient GameConfig config;
	protected transient ThousandGameManager gameManager;
	protected ThousandStatus status = new ThousandStatus();
	private transient Timer timer;
	/**
	 * Volatile because the Timer thread reads this flag while other threads set it.
	 */
	private volatile boolean pauseTimer;
	private transient ThousandCustom thousandCustom;

	/**
	 * This constructor leaves the transient links null. Call init before using the referee.
	 */
	public Referee() {} 

	public Referee(ThousandGameManager gameManager, GameConfig config, ThousandCustom thousandCustom) {
		init(gameManager, config, thousandCustom);
	}//Referee(ThousandGameManager, GameConfig, ThousandCustom)
	
	public void init(ThousandGameManager gameManager, GameConfig config, ThousandCustom thousandCustom) {
		this.gameManager = gameManager;
		this.config = config;
		this.thousandCustom = thousandCustom;
		// Recreates the status if it is null, for example a deserialized referee whose status was
		// never set.
		if (this.status == null) this.status = new ThousandStatus();//на всякий случай
	}//init(...)
	
	/**
	 * освободить ресурсы
	 * */
	public void release() {
		status.release();
	}//release()
	
	/**
	 * получить текущее состояние игры
	 */
	public ThousandStatus getStatus() {
		if (status == null) status = new ThousandStatus();//на всякий случай
		return status;
	}//getStatus()
	
	/**
	 * установить состояние игры
	 *  */
	void setStatus(ThousandStatus status) {
		this.status = status;
	}//setStatus(ThousandStatus)
	
	/**
	 * событие при каждом увеличении таймера
	 * */
	public void onTick() {
		status.setTime(status.getTime() + 1);
	}//onTick()
	
	/**
	 * пауза на таймере
	 * */
	public void setPauseTimer(boolean pauseTimer) {
		this.pauseTimer = pauseTimer;
	}//setPauseTimer(boolean)

	/**
	 * добавить ставку игрока в выигрыш раунда
	 */
	public boolean addScore(PlayerSmart smart) {
		boolean isMove = false;
		
		int personScore = smart.getScore();
		// The stake is charged only when the player's score is positive. Example: score 100 with a
		// default rate of 10 gives the player 90 and the pot +10, and returns true. With a score
		// of 0, or a rate of 0, nothing changes and the method returns false. A score of 5 with
		// rate 10 becomes -5.
		int rate = personScore > 0 ? thousandCustom.getRateDefault() : 0;
		if (rate > 0) {
			personScore -= rate;
			smart.setScore(personScore);
			status.setScore(status.getScore() + rate);
			isMove = true;
		}//if
		
		return isMove;
	}//addScore(PlayerSmart)

	/**
	 * получить выигрыш раунда
	 */
	public void getScore(PlayerSmart smart) {
		// Adds the whole pot to the player. The pot in status is not reset here.
		smart.setScore(smart.getScore() + status.getScore());
	}//getScore(PlayerSmart)

	/**
	 * переход к следующему раунду
	 * */
	public void nextRound() {
		status.numRound++;
	}//nextRound()
	
	public void move(int id_one, int id_two) {
	}//move(int, int)
	
	/**
	 * запустить таймер
	 * */
	public void startTimer() {
		// Cancelling first keeps a single timer alive when startTimer is called again.
		cancelTimer();
		// Starting always resumes, even if a pause was set earlier.
		pauseTimer = false;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// The first tick comes 1000 ms after start, then every 1000 ms after that. onTick
				// runs on the Timer's own thread, not the UI thread.
				if (!pauseTimer) onTick();
			}//run()
		}, 1000, 1000);
	}//startTimer()

	/**
	 * отменить работу таймера
	 * */
	public void cancelTimer() {
		if (timer != null) timer.cancel();
	}//cancelTimer()

}//Referee
