package ru.belnotra.thousandplus.android.game.thousand;

import ru.belnotra.thousandplus.android.R;

/**
 * менеджер правил 
 * */

public class AgreementManager {	
	private Agreement agreement;
	private Scoresheet scoresheet;
	
	public AgreementManager(Agreement agreement, Scoresheet scoresheet) {
		this.agreement = agreement;
		this.scoresheet = scoresheet;
	}//AgreementManager(Agreement, Scoresheet)
	
	/**
	 * проверка на возможность заказать игру
	 */
	public boolean isAssign(int playerId) {
		boolean isAssign = true;
		// Counts the rounds whose ROSP cell has either bit of mask 3 (MASK_ALIVE or MASK_REMOVE)
		// set. Two such rounds still allow the order; a third refuses it.
		//включено ли ограничение на заказ игры
		if (agreement.getBool(R.string.config_key_thousand_painting4)) {
			//предельное количество флажков
			final int sumLimit = 3;
			//флажок ROSP
			final int key = Scoresheet.ROSP;
			//количество совпадений в колонке
			int count = scoresheet.calculateColumnSum(playerId, key, Scoresheet.MASK_ALIVE | Scoresheet.MASK_REMOVE);
			//в каждом столбце может быть только два таких флага 
			if (count < sumLimit) {
				isAssign = true;
			} else {
				isAssign = false;
			}//if
		}//if
		return isAssign;
	}//isAssign(int)

}//AgreementManager
