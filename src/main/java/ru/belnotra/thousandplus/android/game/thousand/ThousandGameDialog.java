/*
 * Defines the in-game dialog kinds. Each nested class is a plain serializable holder of public
 * fields, and its getId returns one of the constants 1 to 7. The game passes an instance to
 * ThousandGameListener.showGameDialog, which can branch on getId to pick the view and read the
 * fields.
 */
package ru.belnotra.thousandplus.android.game.thousand;

import java.io.Serializable;

import ru.belnotra.cardsdk.game.GameDialog;

/**
 * This outer class is only a namespace for the ids and dialog classes. It has no instance state.
 */
public class ThousandGameDialog {
	public static final int TENDERWIDOW = 1;
	public static final int ASSIGN = 2;
	public static final int AFTEDOWNCARDS = 3;
	public static final int DOWNCARDSFINISH = 4;
	public static final int TENDERFINISH = 5;
	public static final int REDEALING = 6;
	public static final int ROUNDFINISH = 7;
	
	
	/**
	 * Not final because DialogAfteDownCards extends it.
	 */
	public static class DialogTenderWidow implements GameDialog, Serializable {
		private static final long serialVersionUID = 3355727846985585358L;
		public int maxTenderValue;//максимальное значение торгов
		public int step;//шаг увеличения
		public int smartId;//номер игрока
		public int currentTenderValue;//текущее значение торгов
		@Override
		public int getId() {return TENDERWIDOW;}//getId()
	}//DialogTenderWidow
	
	/**
	 * The id constant and this class must stay paired: a receiver branching on ASSIGN reads
	 * smartId and value from this class.
	 */
	public static final class DialogAssign implements GameDialog, Serializable {
		private static final long serialVersionUID = -7213402752763297298L;
		public int smartId;//номер игрока
		public int value;//значение на которое заказана игра
		@Override
		public int getId() {return ASSIGN;}
	}//DialogAssign
	
	/**
	 * Inherits all four tender fields and adds isAssign. Overriding getId makes it report
	 * AFTEDOWNCARDS (3), not TENDERWIDOW (1), so receivers tell the two apart by id rather than by
	 * instanceof.
	 */
	public static final class DialogAfteDownCards extends DialogTenderWidow implements Serializable {
		private static final long serialVersionUID = -508144451189674990L;
		public boolean isAssign;	//true - если заказал игру
		@Override
		public int getId() {return AFTEDOWNCARDS;}
	}//DialogAfteDownCards
	
	/**
	 * isGoldRound, smartId and newStake carry the outcome of the card-discard step.
	 */
	public static final class DialogDownCardsFinish implements GameDialog, Serializable {
		private static final long serialVersionUID = 953759099938935156L;
		/**
		 * true - золотой раунд
		 * */
		public boolean isGoldRound;
		public int smartId;
		public int newStake;//новая ставка
		@Override
		public int getId() {return DOWNCARDSFINISH;}
	}//DialogDownCardsFinish
	
	public static final class DialogTenderFinish implements GameDialog, Serializable {
		private static final long serialVersionUID = -5300556174924254851L;
		public int smartId;
		@Override
		public int getId() {return TENDERFINISH;}
	}//DialogTenderFinish
	
	/**
	 * smartId and redealingId can name different players.
	 */
	public static final class DialogRedealing implements GameDialog, Serializable {
		private static final long serialVersionUID = -1972020681431204520L;
		public int smartId;		//номер игрока
		public int redealingId;	//номер игрока, который должен пересдать
		@Override
		public int getId() {return REDEALING;}
	}//DialogRedealing
	
	public static final class DialogRoundFinish implements GameDialog, Serializable {
		private static final long serialVersionUID = 1363730517153930150L;
		public int smartId;		//номер игрока
		public boolean scored;	//записан ли счет?
		@Override
		public int getId() {return ROUNDFINISH;}
	}//DialogRoundFinish

}//ThousandGameDialog
